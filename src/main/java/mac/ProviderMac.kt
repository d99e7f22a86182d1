/*
 * Computes MACs through the JCE. The constructor picks the algorithm and key spec from the key
 * type, then obtains and initializes one Mac. computeMac reuses that Mac under a lock and cuts
 * each tag to the key's tag size.
 */
package mac

import crypto.Primitive
import keydata.Key
import mackeys.CmacKey
import mackeys.HmacKey
import java.security.Provider
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** A MAC on javax.crypto.Mac ("AESCMAC", or "Hmac" and the hash) from [provider] or the installed ones. */
class ProviderMac(key: Key, provider: Provider? = null) : Primitive {
    private val mac: Mac
    private val tagSize: Int

    init {
        val algorithm: String
        val keySpec: SecretKeySpec
        if (key is CmacKey) {
            algorithm = "AESCMAC"
            keySpec = SecretKeySpec(key.keyBytes, "AES")
            tagSize = key.parameters.tagSizeBytes
        } else {
            // Any key that is not a CmacKey must be an HmacKey, or this cast throws
            // ClassCastException.
            key as HmacKey
            algorithm = "Hmac" + key.parameters.hash
            keySpec = SecretKeySpec(key.keyBytes, algorithm)
            tagSize = key.parameters.tagSizeBytes
        }
        // With no provider, the JCE picks the first installed provider that supports the
        // algorithm.
        mac = if (provider == null) Mac.getInstance(algorithm) else Mac.getInstance(algorithm, provider)
        mac.init(keySpec)
    }

    /**
     * A Mac is stateful, so calls are serialized on it; doFinal also resets it for the next call.
     * With tag size 10, only the first 10 bytes of the 16-byte CMAC output are kept.
     */
    override fun computeMac(data: ByteArray): ByteArray = synchronized(mac) { mac.doFinal(data) }.copyOf(tagSize)

    companion object {
        @JvmStatic
        fun create(key: CmacKey, provider: Provider): ProviderMac = ProviderMac(key, provider)
    }
}
