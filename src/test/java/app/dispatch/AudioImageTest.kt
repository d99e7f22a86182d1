/*
 * Checks that TypedDispatcher.decodeOrientedBitmap turns a JPEG by its Exif orientation and
 * rejects bytes it cannot decode, and that AudioOutput.releaseAsync releases tracks on a
 * background executor and reports them. jpeg builds a small image whose one dark pixel shows where
 * a rotation moved it, and audioTrack builds a short PCM track. The other tests of this package
 * reuse both helpers. The listener is checked only after the main looper is idled, because the
 * Handler passed to each release belongs to that looper.
 */
package app.dispatch

import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import audio.AudioOutput
import audio.Sink
import common.Listener
import image.ImageDecodeException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sync.Releasable
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ByteOrder.BIG_ENDIAN
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS

/** A white 4x3 JPEG whose top-left pixel is black, with an Exif orientation (of that format) when one is given. */
fun jpeg(orientation: Int? = null, order: ByteOrder = BIG_ENDIAN, format: Int = 3): ByteArray {
    // 4x3 keeps width and height distinct, so a quarter turn shows up as 3x4.
    val bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.WHITE)
    bitmap.setPixel(0, 0, Color.BLACK)
    val out = ByteArrayOutputStream()
    // Quality 100 keeps the black pixel dark and the white ones light after compression, so the
    // test can expect exactly one dark pixel.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
    val data = out.toByteArray()
    if (orientation == null) return data
    // The 26 bytes hold several parts. First comes an 8-byte TIFF header: the byte-order mark, 42,
    // and offset 8 to the first directory. Then come an entry count of 1 and one 12-byte entry:
    // tag, format, count 1, and a 4-byte value slot whose first 2 bytes hold the orientation. Last
    // is a zero 4-byte next-directory offset: 8 + 2 + 12 + 4 = 26.
    val tiff = ByteBuffer.allocate(26).order(order)
        .put((if (order == LITTLE_ENDIAN) "II" else "MM").toByteArray()).putShort(42).putInt(8)
        .putShort(1).putShort(0x112).putShort(format.toShort()).putInt(1).putShort(orientation.toShort())
    // The 36 bytes are the 2-byte marker, the 2-byte length, the 6-byte Exif header and the 26
    // TIFF bytes. The length field, 34, counts itself but not the marker.
    val app1 = ByteBuffer.allocate(36).putShort(0xFFE1.toShort()).putShort(34).put("Exif\u0000\u0000".toByteArray()).put(tiff.array())
    // The segment goes right after the two-byte start-of-image marker, ahead of everything the
    // encoder wrote.
    return data.copyOf(2) + app1.array() + data.copyOfRange(2, data.size)
}

/**
 * The tests only release the track and read its state, so just buffer size, rate and encoding are
 * set.
 */
fun audioTrack(): AudioTrack = AudioTrack.Builder().setBufferSizeInBytes(4096)
    .setAudioFormat(AudioFormat.Builder().setSampleRate(44100).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()).build()

@RunWith(RobolectricTestRunner::class)
class AudioImageTest {

    @Test
    fun releasedTracksAreReportedAndTheExecutorEndsAfterTheLast() {
        // Sinks reported through the listener, in the order the main looper delivers them.
        val heard = ArrayList<Sink?>()
        val listener = object : Listener {
            override fun onAudioTrackReleased(sink: Sink?) { heard.add(sink) }
        }
        val sink = object : Sink {}
        // Counts down once per release, three in all.
        val released = CountDownLatch(3)
        val condition = object : Releasable {
            override fun release() = released.countDown()
        }
        val tracks = List(3) { audioTrack() }
        val handler = Handler(Looper.getMainLooper())
        AudioOutput.releaseAsync(tracks[0], listener, handler, sink, condition)
        // The executor is read after the first call, when one exists to await. Its termination
        // then shows that all three releases ended.
        val executor = AudioOutput.releaseExecutor
        AudioOutput.releaseAsync(tracks[1], listener, handler, sink, condition)
        // No listener and no handler: this release is not reported, so only two sinks are heard.
        AudioOutput.releaseAsync(tracks[2], null, null, sink, condition)
        assertTrue(released.await(5, SECONDS) && executor.awaitTermination(5, SECONDS))
        assertNull(AudioOutput.releaseExecutor)
        assertEquals(0, AudioOutput.pendingReleaseCount)
        assertTrue(tracks.all { it.state == AudioTrack.STATE_UNINITIALIZED })
        // Runs the listener calls posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(sink, sink), heard)
    }

    @Test
    fun bitmapIsTurnedByItsExifOrientation() {
        // Where the black top-left pixel lands: none, 1 and a value that is no SHORT leave it; 6, 3 and 8 turn
        // clockwise by 90, 180 and 270 degrees.
        val cases = listOf(jpeg() to "4x3 0,0", jpeg(1, LITTLE_ENDIAN) to "4x3 0,0", jpeg(6, BIG_ENDIAN, 2) to "4x3 0,0",
            jpeg(6, BIG_ENDIAN) to "3x4 2,0", jpeg(6, LITTLE_ENDIAN) to "3x4 2,0", jpeg(3, LITTLE_ENDIAN) to "4x3 3,2",
            jpeg(8, BIG_ENDIAN) to "3x4 0,3")
        for ((data, expected) in cases) {
            val bitmap = TypedDispatcher.decodeOrientedBitmap(data, data.size)
            // Indices run row by row, so index i is pixel (i % width, i / width). For orientation
            // 6, pixel (0,0) of the 4x3 image moves to (height - 1 - y, x) = (2,0) of a 3x4 one.
            val dark = (0 until bitmap.width * bitmap.height).filter { Color.red(bitmap.getPixel(it % bitmap.width, it / bitmap.width)) < 128 }
            assertEquals(listOf(expected), dark.map { "${bitmap.width}x${bitmap.height} ${it % bitmap.width},${it / bitmap.width}" })
        }
    }

    @Test
    fun undecodableBytesThrow() {
        // Ten zero bytes with a length of 5: the message reports both the array's length and the
        // length passed in.
        val e = assertThrows(ImageDecodeException::class.java) { TypedDispatcher.decodeOrientedBitmap(ByteArray(10), 5) }
        assertEquals("Could not decode image data with BitmapFactory. (data.length = 10, input length = 5)", e.message)
    }
}
