/*
 * Key types for MACs. CmacKey and HmacKey keep the raw key bytes and derive their parameters at
 * construction, and CMAC's key size comes from the length of those bytes.
 */
package mackeys

import keydata.Key

class CmacKey(@JvmField val keyBytes: ByteArray, tagSizeBytes: Int) : Key() {
    @JvmField
    val parameters = CmacParameters(keyBytes.size, tagSizeBytes)
}

class CmacParameters(@JvmField val keySizeBytes: Int, @JvmField val tagSizeBytes: Int)

/** An HMAC key; [HmacParameters.hash] names the hash, as "SHA256". */
class HmacKey(@JvmField val keyBytes: ByteArray, hash: String, tagSizeBytes: Int) : Key() {
    @JvmField
    val parameters = HmacParameters(hash, tagSizeBytes)
}

class HmacParameters(@JvmField val hash: String, @JvmField val tagSizeBytes: Int)
