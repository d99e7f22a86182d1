package audio;

import android.media.AudioTrack;
import android.os.Handler;
import app.dispatch.DispatchTask;
import common.Listener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import sync.Releasable;

/** Releases audio tracks on a shared thread that lives while releases are pending. */
public final class AudioOutput {
    public static final Object releaseLock = new Object();
    /**
     * Incremented under releaseLock for each queued release.
     */
    public static int pendingReleaseCount;
    public static ExecutorService releaseExecutor;

    /** Flushes and releases the track on the release thread (DispatchTask kind 4). */
    public static void releaseAsync(
            AudioTrack track, Listener listener, Handler handler, Sink sink, Releasable condition) {
        // One lock covers creating the executor, counting and submitting, so the count never lags
        // a queued release.
        synchronized (releaseLock) {
            // The executor is created on the first release.
            if (releaseExecutor == null) {
                releaseExecutor = Executors.newSingleThreadExecutor();
            }
            pendingReleaseCount++;
            releaseExecutor.execute(new DispatchTask(track, listener, handler, sink, condition, 4));
        }
    }
}
