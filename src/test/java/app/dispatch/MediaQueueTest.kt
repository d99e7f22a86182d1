/*
 * Tests two DispatchTask uses on Robolectric. One reports a finished artwork load on the
 * controller channel. The other publishes a media session queue once every artwork future is done.
 * DartSide keeps each received message decoded, and the session's queue is read by reflection.
 * directExecutor runs loads and listeners on the calling thread, so each step takes effect before
 * the next line.
 */
package app.dispatch

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import com.google.common.util.concurrent.MoreExecutors.directExecutor
import com.google.common.util.concurrent.SettableFuture
import common.Controller
import media.EntryMetadata
import media.EntryRequest
import media.QueueEntry
import media.QueueState
import messenger.Channel
import messenger.DartSide
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers.getField
import webview.Manager
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class MediaQueueTest {

    @Test
    fun finishedArtworkLoadIsReportedOnTheControllerChannel() {
        // A decoded and a failed load both report.
        for (data in listOf(jpeg(), ByteArray(3))) {
            // A fresh codec and manager per case, so received holds only this case's message.
            val codec = Channel(Manager())
            val dart = DartSide(codec)
            val pending = Pending(BitmapLoader(), data, data.size, directExecutor())
            // Both a decodable JPEG and 3 undecodable bytes report [7, true, false] on
            // "controller".
            DispatchTask(Controller(dart, "controller", codec, null), pending, AtomicBoolean(true), Holder(7), AtomicBoolean(false)).run()
            assertEquals(listOf("controller" to listOf(7, true, false)), dart.received)
        }
    }

    @Test
    fun queueIsPublishedOnceEveryRequestIsDone() {
        val session = MediaSessionCompat(RuntimeEnvironment.getApplication(), "test")
        // Checked at the end to still hold only "k", so the task writes its keys into a copy.
        val extras = Bundle().apply { putInt("k", 1) }
        val uri = Uri.parse("content://a")
        val items = arrayListOf(
            QueueEntry("a", EntryMetadata(title = "A", subtitle = "S", artist = "X", extras = extras, folderType = 2), EntryRequest(uri)),
            QueueEntry("", EntryMetadata(title = "B", artist = "X", mediaType = 1), EntryRequest(null)),
            QueueEntry("c", EntryMetadata(title = "C", folderType = -1), EntryRequest(null)),
        )
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        val first = SettableFuture.create<Bitmap>()
        val failed = SettableFuture.create<Bitmap>()
        // Three entries, three futures; the middle entry has none.
        val task = DispatchTask(Queue(LegacySession(session)), AtomicInteger(), items, arrayListOf(first, null, failed), QueueState(3), 1)
        // Each future reruns the task when it completes; the task also runs once by hand.
        first.addListener(task, directExecutor())
        failed.addListener(task, directExecutor())
        task.run()
        // With the failed future still pending, no queue is published yet.
        first.set(bitmap)
        // The framework controller reads back no queue here: read the one the session keeps.
        val impl = getField<Any>(session, "mImpl")
        assertNull(getField(impl, "mQueue"))
        // Completing the last future, even with a failure, publishes the queue. The failed load
        // leaves that entry without an icon.
        failed.setException(IOException("unreadable"))

        val queue = getField<List<MediaSessionCompat.QueueItem>>(impl, "mQueue").map { it.queueId to it.description }
        // Queue ids follow position 0, 1, 2. The empty media id reads back as null, and only the
        // first entry has a URI.
        assertEquals(listOf("0 a A S $bitmap $uri", "1 null B X null null", "2 c C null null null"),
            queue.map { (id, d) -> "$id ${d.mediaId} ${d.title} ${d.subtitle} ${d.iconBitmap} ${d.mediaUri}" })
        val folder = "android.media.extra.BT_FOLDER_TYPE"
        val type = "androidx.media3.session.EXTRAS_KEY_MEDIA_TYPE_COMPAT"
        // Folder type 2 and media type 1 become extras beside the copied "k". Folder type -1 with
        // no media type and no extras gives no bundle.
        assertEquals(listOf("2 null 1", "null 1 null", "null"), queue.map { (_, d) -> d.extras?.run { "${get(folder)} ${get(type)} ${get("k")}" }.toString() })
        assertEquals(setOf("k"), extras.keySet())
    }
}
