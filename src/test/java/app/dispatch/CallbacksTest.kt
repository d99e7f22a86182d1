/*
 * Tests TypedDispatcher's callback kinds on Robolectric. The cases are reading transport contexts
 * from an EventStore database, calling one ControllerCallback method per kind, forwarding a
 * command to a SessionHost, and acquiring DRM. Every call on the shared listener is appended to
 * calls, so each test checks what was heard and in which order. RefusingDrm stands in for MediaDrm
 * where a property must be refused, and records that release ran.
 */
package app.dispatch

import android.util.Base64
import drm.DrmUnsupportedException
import drm.FrameworkDrm
import encoding.Priorities
import futures.Future
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.*
import shared.TransportContext
import storage.EventStore
import stubs.NoOp
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CallbacksTest {
    /**
     * JUnit makes a new instance per test, so each test starts with an empty list.
     */
    private val calls = ArrayList<Any?>()
    private val listener = object : ControllerCallback {
        override fun onPause() { calls.add("pause") }
        override fun onPlay() { calls.add("play") }
        override fun onPrepare() { calls.add("prepare") }
        override fun stop() { calls.add("stop") }
        override fun onRelease() { calls.add("release") }
        override fun setItems(items: List<*>?) { calls.add(items) }
    }

    @Test
    fun contextsWithEventsAreRead() {
        val db = EventStore(RuntimeEnvironment.getApplication(), null).writableDatabase
        val insert = "INSERT INTO transport_contexts (_id, backend_name, priority, extras) VALUES (?, ?, ?, ?)"
        // Extras go in as Base64 with flag 0 and must come back as the bytes 1, 2. Null extras
        // stay null.
        db.execSQL(insert, arrayOf<Any?>(1, "cct", 2, Base64.encodeToString(byteArrayOf(1, 2), 0)))
        db.execSQL(insert, arrayOf<Any?>(2, "log", 0, null))
        // Context 3 gets no event and is not read. Context 1 has two events below yet comes back
        // once.
        db.execSQL(insert, arrayOf<Any?>(3, "idle", 1, null))
        val event = "INSERT INTO events (context_id) VALUES (?)"
        for (context in listOf(1, 1, 2)) db.execSQL(event, arrayOf(context))
        // Sorted by backend name so the check does not depend on row order. Priority 2 reads as
        // HIGHEST, 0 as DEFAULT.
        val contexts = (TypedDispatcher(0).apply(db) as List<*>).map { it as TransportContext }.sortedBy { it.backendName }
        assertEquals(listOf("cct" to Priorities.HIGHEST, "log" to Priorities.DEFAULT), contexts.map { it.backendName to it.priority })
        assertArrayEquals(byteArrayOf(1, 2), contexts[0].extras)
        assertNull(contexts[1].extras)
        // Priority 7 only matters once an event refers to its context; then the whole read throws.
        db.execSQL(insert, arrayOf<Any?>(4, "bad", 7, null))
        db.execSQL(event, arrayOf(4))
        assertThrows(IllegalArgumentException::class.java) { TypedDispatcher(0).apply(db) }
    }

    @Test
    fun eachKindCallsItsCallback() {
        // Kinds 1, 6, 7, 4 and 2 map, in that order, to pause, play, prepare, stop and release.
        for (kind in listOf(1, 6, 7, 4, 2)) TypedDispatcher(kind).accept(listener)
        assertEquals(listOf("pause", "play", "prepare", "stop", "release"), calls)
    }

    @Test
    fun itemsAreHandedToTheListener() {
        val items = listOf("a")
        TypedDispatcher(0).onItems(listener, null, items)
        // assertSame: the very list passed in reaches the listener.
        assertSame(items, calls.single())
    }

    @Test
    fun commandsAreForwardedExceptByTheThrowingKinds() {
        val record = ControllerRecord()
        val host = object : SessionHost {
            override val player = null
            override fun onCommand(record: ControllerRecord?) { calls.add(record) }
        }
        // These kinds throw before reaching onCommand, since calls ends up holding a single
        // record.
        for (kind in listOf(3, 5, 8, 10)) assertThrows(ClassCastException::class.java) { TypedDispatcher(kind).handle(host, record, 0) }
        val future = TypedDispatcher(0).handle(host, record, 0) as Future
        assertTrue(future.isDone)
        // Kind 0 forwards the record and returns a future that is already done, with result code
        // -6.
        assertEquals(-6, (future.get() as SessionResult).resultCode)
        assertEquals(listOf(record), calls)
    }

    @Test
    fun drmIsAcquiredForTheScheme() {
        val widevine = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)
        assertNotNull((TypedDispatcher(0).acquire(widevine) as FrameworkDrm).mediaDrm)
    }

    @Test
    @Config(shadows = [RefusingDrm::class])
    fun drmRefusingTheLevelIsReleased() {
        // When setting the property throws, acquire returns a NoOp of kind 4 and releases the
        // MediaDrm it opened.
        assertEquals(4, (TypedDispatcher(0).acquire(UUID(1, 2)) as NoOp).kind)
        assertTrue(RefusingDrm.released)
    }
}

@Implements(android.media.MediaDrm::class)
class RefusingDrm {
    /**
     * Every property set fails, with the value as the message.
     */
    @Implementation fun setPropertyString(name: String, value: String): Unit = throw DrmUnsupportedException(value)
    @Implementation fun release() { released = true }
    /**
     * Kept in the companion, so it stays true once release has run.
     */
    companion object { var released = false }
}
