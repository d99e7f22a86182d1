package keys

import bytes.ByteData
import java.nio.ByteBuffer
import java.security.Provider
import java.security.Security

/** Output prefixes: 0x01 (TINK) or 0x00 (legacy) followed by the key id, big-endian. */
object PrefixBytes {
    @JvmField
    val EMPTY: ByteData = ByteData.copyFrom(ByteArray(0))

    /**
     * A null id throws NullPointerException.
     */
    @JvmStatic
    fun tinkPrefix(id: Int?): ByteData = prefix(1, id!!)

    @JvmStatic
    fun legacyPrefix(id: Int?): ByteData = prefix(0, id!!)

    /**
     * Five bytes. For example, the TINK prefix for id 0x01020304 is 01 01 02 03 04.
     */
    private fun prefix(first: Int, id: Int) = ByteData.copyFrom(ByteBuffer.allocate(5).put(first.toByte()).putInt(id).array())
}

/**
 * The provider is looked up by name on every call.
 */
object Providers {
    /** The Conscrypt provider when installed, else null. */
    @JvmStatic
    fun preferred(): Provider? = Security.getProvider("Conscrypt")
}
