/*
 * Runs one of several unrelated background jobs, chosen by the integer kind, with the five untyped
 * slots cast back to the argument types that job needs. Kind 0 starts a bitmap load and attaches a
 * completion listener. Kind 1 counts finished bitmap requests, and the last one to finish builds
 * and publishes a session queue. Kinds 2 and 3 forward WebView client events over a message
 * channel. Any other kind releases an AudioTrack and, once no release is pending, shuts down the
 * shared release executor. Callers must put each value in the slot its branch reads, or run fails
 * with a cast error.
 */
package app.dispatch

import android.graphics.Bitmap
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat.QueueItem
import android.util.Log
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import audio.AudioOutput
import audio.Sink
import bridge.Callback
import callbacks.Sink2
import common.Controller
import common.Listener
import futures.Executors
import futures.Future
import media.QueueEntry
import media.QueueState
import messenger.Channel
import support.Await
import sync.Releasable
import tasks.ListenerTask
import util.Build
import util.Logger
import webview.Reply
import webview.WebBridge
import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runnable whose work is selected by [kind]; the five values carry that work's arguments.
 */
class DispatchTask(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val fifth: Any?,
    @JvmField val kind: Int,
) : Runnable {

    /**
     * Fixes kind at 0 and stores playlistChanged in fourth and controllerSeq in fifth, which is
     * exactly where the kind 0 branch reads them back, so the swapped parameter order is
     * consistent.
     */
    constructor(controller: Controller?, futuresMediaBitmapLoader: Pending?,
                resumed: AtomicBoolean?, controllerSeq: Holder?, playlistChanged: AtomicBoolean?) :
        this(controller, futuresMediaBitmapLoader, resumed, playlistChanged, controllerSeq, 0)

    /**
     * Each branch casts only the slots it uses, so a slot holding the wrong type throws
     * ClassCastException before any of that branch's work starts.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Starts the load and continues on the calling thread once it finishes.
                val controller = first as Controller?
                val futuresMediaBitmapLoader = second as Pending
                val resumed = third as AtomicBoolean?
                val controllerSeq = fifth as Holder?
                val playlistChanged = fourth as AtomicBoolean?
                val future = futuresMediaBitmapLoader.loader.load(
                    futuresMediaBitmapLoader.source,
                    futuresMediaBitmapLoader.options,
                    futuresMediaBitmapLoader.hints
                )
                // The listener gets controller, resumed, controllerSeq and playlistChanged in that
                // order, with kind 1 selecting its behaviour.
                future.addListener(Callback(
                    controller, resumed,
                    controllerSeq, playlistChanged, 1
                ), Executors.INSTANCE)
            }
            1 -> {
                // Publishes the queue once every item's bitmap request has finished.
                val publisher = first as Queue
                val initialMediaItemResolutionTasks = second as AtomicInteger
                val mediaItems = third as ArrayList<*>
                val bitmapFutures = fourth as ArrayList<*>
                val state = fifth as QueueState
                // Every task for one queue shares this counter, so the incremented value is the
                // number of requests finished so far. Only the task whose count equals
                // mediaItems.size builds the queue; with three items, the first two finishers get
                // 1 and 2 and do nothing, and the third gets 3 and publishes.
                val resolvedCount = initialMediaItemResolutionTasks.incrementAndGet()
                if (resolvedCount == mediaItems.size) {
                    val queue = ArrayList<QueueItem>()
                    // bitmapFutures and mediaItems are read with the same index, so the two lists
                    // must have the same length and order.
                    for (i in 0 until bitmapFutures.size) {
                        val future = bitmapFutures[i] as Future?
                        var bitmap: Bitmap? = null
                        // A null future leaves bitmap null, so that item is published without an
                        // icon bitmap rather than skipped.
                        if (future != null) {
                            try {
                                // A cancelled or failed request is only logged, and the item is
                                // still added with a null bitmap.
                                bitmap = Await.getDone(future) as Bitmap?
                            } catch (e: CancellationException) {
                                // Writes to the log while holding Logger.lock.
                                synchronized(Logger.lock) {
                                    Log.d("MediaSessionLegacyStub", Logger.appendThrowable("Failed to get bitmap", e))
                                }
                            } catch (e: ExecutionException) {
                                synchronized(Logger.lock) {
                                    Log.d("MediaSessionLegacyStub", Logger.appendThrowable("Failed to get bitmap", e))
                                }
                            }
                        }
                        val mediaItem = mediaItems[i] as QueueEntry

                        // An empty media id is passed on as null rather than as an empty string.
                        val mediaId: String? = if (mediaItem.mediaId == "") null else mediaItem.mediaId
                        val metadata = mediaItem.metadata
                        var extras: Bundle? = metadata.extras
                        val mediaType = metadata.mediaType
                        val folderType = metadata.folderType
                        // A folder type of -1 is treated the same as a missing one.
                        val supportFolderType = folderType != null && folderType != -1
                        val supportMediaType = mediaType != null
                        if (supportFolderType || supportMediaType) {
                            // Copies the extras into a new Bundle before adding keys, so the
                            // metadata's own Bundle is not modified.
                            extras = if (extras == null) Bundle() else Bundle(extras)
                            if (supportFolderType) {
                                extras.putLong(
                                    "android.media.extra.BT_FOLDER_TYPE",
                                    Idx.folderTypeToLong(folderType)
                                )
                            }
                            if (supportMediaType) {
                                extras.putLong(
                                    "androidx.media3.session.EXTRAS_KEY_MEDIA_TYPE_COMPAT",
                                    mediaType.toLong()
                                )
                            }
                        }

                        // The subtitle falls back to the artist when the metadata has no subtitle.
                        val mediaDescription = MediaDescriptionCompat.Builder()
                            .setMediaId(mediaId)
                            .setTitle(metadata.title)
                            .setSubtitle(if (metadata.subtitle != null) metadata.subtitle else metadata.artist)
                            .setDescription(metadata.description)
                            .setIconBitmap(bitmap)
                            .setIconUri(metadata.artworkUri)
                            .setExtras(extras)
                            .setMediaUri(mediaItem.request.mediaUri)
                            .build()
                        // The queue item id is the item's position in the list.
                        val id: Long = if (i == -1) -1L else i.toLong()
                        queue.add(QueueItem(mediaDescription, id))
                    }

                    // On SDK 21 and above, the whole queue is sent without size checks.
                    if (Build.SDK_INT >= 21) {
                        LegacySession.setQueue(
                            publisher.session.compat,
                            queue
                        )
                    } else {
                        // Older platforms cap the size of the parcel, so only the items that fit are sent.
                        val sublist = ArrayList<QueueItem>()
                        val parcel = Parcel.obtain()
                        try {
                            var j = 0
                            while (j < queue.size) {
                                val item = queue[j]
                                parcel.writeParcelable(item, 0)
                                // Every item is written into the same parcel, so dataSize is the
                                // running total. Items are kept while that total stays below
                                // 262144 bytes, and the first item that crosses it ends the loop,
                                // so the list sent is always a prefix of the queue. For example,
                                // with items of about 100000 bytes each, two are kept at 200000
                                // and the third stops the loop at 300000.
                                if (parcel.dataSize() < 262144) sublist.add(item)
                                else break
                                j++
                            }
                        } finally {
                            // Recycling in finally returns the parcel even if writing an item
                            // throws.
                            parcel.recycle()
                        }
                        // The warning compares against state.itemCount(), not the size of the
                        // built queue.
                        if (sublist.size != state.itemCount()) {
                            Logger.w(
                                "MediaSessionLegacyStub",
                                "Sending " + sublist
                                    .size + " items out of " + state.itemCount()
                            )
                        }
                        LegacySession.setQueue(
                            publisher.session.compat,
                            sublist
                        )
                    }
                }
            }
            2 -> {
                // Forwards onReceivedLoginRequest over the message channel.
                val `pigeon_instanceArg` = first as WebBridge
                val view = second as WebView
                val `realmArg` = third as String
                val `accountArg` = fourth as String?
                val `argsArg` = fifth as String
                val api = `pigeon_instanceArg`.api
                val callback = Sink2(4)
                val ref = api.ref
                // Only a bridge instance registered in the instance manager is forwarded;
                // otherwise nothing is sent over the channel.
                if (!ref.instanceManager.containsInstance(`pigeon_instanceArg`)) {
                    androidx.datastore.preferences.protobuf.f_2.v(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedLoginRequest` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val `pigeon_instanceBinaryMessenger` = ref.messenger
                    val `codec`: Channel = ref.codec()
                    // The channel name selects the receiving handler, and the list gives the
                    // arguments in the order they are sent: instance, view, realm, account, args.
                    Controller(
                        `pigeon_instanceBinaryMessenger`,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest",
                        `codec`, null
                    )
                        .send(
                            listOf(`pigeon_instanceArg`, view, `realmArg`, `accountArg`, `argsArg`),
                            Reply(
                                callback,
                                1
                            )
                        )
                }
            }
            3 -> {
                // Forwards onReceivedHttpAuthRequest over the message channel.
                val `pigeon_instanceArg` = first as WebBridge
                val view = second as WebView
                val `handlerArg` = third as HttpAuthHandler
                val `hostArg` = fourth as String
                val `realmArg` = fifth as String
                val api = `pigeon_instanceArg`.api
                val callback = Sink2(4)
                val ref = api.ref
                // Same registration check as kind 2; an unregistered instance sends nothing.
                if (!ref.instanceManager.containsInstance(`pigeon_instanceArg`)) {
                    androidx.datastore.preferences.protobuf.f_2.v(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedHttpAuthRequest` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val `pigeon_instanceBinaryMessenger` = ref.messenger
                    val `codec`: Channel = ref.codec()
                    // Sends instance, view, auth handler, host and realm, in that order, on the
                    // HTTP auth channel.
                    Controller(
                        `pigeon_instanceBinaryMessenger`,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest",
                        `codec`, null
                    )
                        .send(
                            listOf(`pigeon_instanceArg`, view, `handlerArg`, `hostArg`, `realmArg`),
                            Reply(
                                callback,
                                8
                            )
                        )
                }
            }
            else -> {
                // Releases the track, then shuts the shared release executor down once no release is pending.
                val audioTrack = first as AudioTrack
                val listener = second as Listener?
                val eventHandler = third as Handler?
                val sink = fourth as Sink?
                val conditionVariable = fifth as Releasable
                // Flushes before releasing. The finally block makes sure the listener, the
                // condition variable and the pending count are all handled even if flush or
                // release throws.
                try {
                    audioTrack.flush()
                    audioTrack.release()
                } finally {
                    // The listener is only posted to while its handler's looper thread is still
                    // alive.
                    if (listener != null && eventHandler!!.looper.getThread().isAlive) {
                        eventHandler.post(
                            ListenerTask(0x16, listener, sink)
                        )
                    }
                    // Opens the condition variable, so threads waiting on this release can
                    // continue.
                    conditionVariable.release()
                    // pendingReleaseCount is shared by all release tasks and guarded by
                    // releaseLock. Only the task that brings it to zero shuts down the executor
                    // and clears the field; with two pending releases, the first leaves the count
                    // at 1 and the second shuts it down.
                    synchronized(AudioOutput.releaseLock) {
                        --AudioOutput.pendingReleaseCount
                        if (AudioOutput.pendingReleaseCount == 0) {
                            AudioOutput.releaseExecutor.shutdown()
                            AudioOutput.releaseExecutor = null
                        }
                    }
                }
            }
        }
    }

}
