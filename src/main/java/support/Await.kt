package support

import com.google.common.util.concurrent.Futures
import futures.Future

/**
 * getDone never waits; a future that is not done throws IllegalStateException.
 */
object Await {
    /** The value of a finished [future]; its failure as ExecutionException, or CancellationException. */
    @JvmStatic
    fun getDone(future: Future): Any? = Futures.getDone(future)
}
