/*
 * Runs three calls in turn and prints what each gives. First, an AES-SIV key round-trips through
 * kind 22, then encrypts and decrypts with kind 16. Next, a JPEG with Exif orientation 6 decodes,
 * turned to 3x4. Last, an AudioTrack is released in the background.
 */
package app.dispatch

import aead.SivParameters.Variant
import android.media.AudioTrack
import audio.AudioOutput
import engines.SivCipher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sync.Releasable
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch

/** Plays the library's caller: run by `mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val keys = TypedDispatcher(22)
        val key = keys.parseKey(keys.serializeKey(sivKey(64, Variant.TINK, 42)))
        val cipher = TypedDispatcher(16).constructPrimitive(key) as SivCipher
        // Empty associated data. The ciphertext still begins with the TINK prefix for id 42.
        val ciphertext = cipher.encryptDeterministically("Hello, callbacks".toByteArray(), ByteArray(0))
        println("AES-SIV: ${ciphertext.size} bytes, decrypted: " + String(cipher.decryptDeterministically(ciphertext, ByteArray(0))))

        val image = jpeg(6, ByteOrder.LITTLE_ENDIAN)
        val bitmap = TypedDispatcher.decodeOrientedBitmap(image, image.size)
        println("JPEG 4x3 with Exif orientation 6 decodes to ${bitmap.width}x${bitmap.height}")

        val track = audioTrack()
        val done = CountDownLatch(1)
        AudioOutput.releaseAsync(track, null, null, null, object : Releasable {
            override fun release() = done.countDown()
        })
        // Waits, with no timeout, until the Releasable passed to releaseAsync is called.
        done.await()
        println("AudioTrack released: " + (track.state == AudioTrack.STATE_UNINITIALIZED))
    }
}
