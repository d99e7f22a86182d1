/*
 * Wraps Tink's subtle engines as this code's primitives. SivCipher adds and strips a fixed output
 * prefix around AES-SIV. MacEngine builds a PRF-based MAC from a CMAC or HMAC key and truncates it
 * to the key's tag size.
 */
package engines

import bytes.ByteData
import com.google.crypto.tink.subtle.AesSiv
import com.google.crypto.tink.subtle.PrfAesCmac
import com.google.crypto.tink.subtle.PrfHmacJce
import com.google.crypto.tink.subtle.PrfMac
import crypto.Primitive
import mackeys.CmacKey
import mackeys.HmacKey
import java.security.GeneralSecurityException
import javax.crypto.spec.SecretKeySpec

/** Deterministic AES-SIV whose ciphertexts start with [outputPrefix]. */
class SivCipher(key: ByteArray, outputPrefix: ByteData) {
    private val siv = AesSiv(key)
    private val prefix = outputPrefix.toByteArray()

    /**
     * The prefix is prepended unchanged, so an empty NO_PREFIX prefix yields the bare AES-SIV
     * output.
     */
    fun encryptDeterministically(plaintext: ByteArray, associatedData: ByteArray): ByteArray =
        prefix + siv.encryptDeterministically(plaintext, associatedData)

    fun decryptDeterministically(ciphertext: ByteArray, associatedData: ByteArray): ByteArray {
        // With a 5-byte prefix, only the bytes from index 5 on reach AES-SIV. A shorter input, or
        // one with a different leading prefix, is rejected before any decryption is tried.
        if (ciphertext.size < prefix.size || !ciphertext.copyOf(prefix.size).contentEquals(prefix)) {
            throw GeneralSecurityException("Decryption failed (OutputPrefix mismatch).")
        }
        return siv.decryptDeterministically(ciphertext.copyOfRange(prefix.size, ciphertext.size), associatedData)
    }
}

/** A MAC computed by Tink's engines, cut to the key's tag size. */
class MacEngine private constructor(private val mac: PrfMac) : Primitive {
    constructor(key: CmacKey) : this(PrfMac(PrfAesCmac(key.keyBytes), key.parameters.tagSizeBytes))

    /**
     * The JCE algorithm name is "HMAC" followed by the hash, so hash SHA256 gives HMACSHA256.
     */
    constructor(key: HmacKey) : this(PrfMac(
        PrfHmacJce("HMAC" + key.parameters.hash, SecretKeySpec(key.keyBytes, "HMAC")), key.parameters.tagSizeBytes))

    /**
     * Delegates to PrfMac, which cuts the PRF output to the tag size given at construction.
     */
    override fun computeMac(data: ByteArray): ByteArray = mac.computeMac(data)
}
