package futures

import com.google.common.util.concurrent.AbstractFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

typealias Future = ListenableFuture<*>

/** A future completed with [value] from the start. */
class ImmediateFuture(value: Any?) : AbstractFuture<Any?>() {
    // The value is set in init, so isDone is true from construction.
    init {
        set(value)
    }
}

/** Runs each task at once on the calling thread. */
enum class Executors : Executor {
    INSTANCE;

    /**
     * Runs inline, so the task's exceptions reach whoever called execute.
     */
    override fun execute(command: Runnable) = command.run()
}
