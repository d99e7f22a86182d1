/*
 * Describes AES-SIV keys. SivParameters fixes a key size of 32, 48 or 64 bytes and a variant.
 * SivKey pairs secret bytes with those parameters and derives its output prefix from the variant
 * and the id requirement. SivSupport refuses AES-SIV while FIPS-only mode is on. Parameters are
 * built first, and a key is then made from them.
 */
package aead

import bytes.ByteData
import crypto.Parameters
import keydata.Key
import keys.PrefixBytes
import secrets.SecretBytes
import shared.Helpers
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException

/** AES-SIV parameters: the key size and the variant, which sets the output prefix. */
class SivParameters private constructor(@JvmField val keySizeBytes: Int, @JvmField val variant: Variant) : Parameters() {
    enum class Variant { TINK, CRUNCHY, NO_PREFIX }

    class Builder {
        private var keySizeBytes = 0
        /**
         * The builder has no setter for this field, so callers assign it directly before build; if
         * it is left alone, build gives NO_PREFIX parameters.
         */
        @JvmField var variant = Variant.NO_PREFIX

        fun setKeySizeBytes(size: Int): Builder = apply { keySizeBytes = size }

        fun build(): SivParameters {
            if (keySizeBytes != 32 && keySizeBytes != 48 && keySizeBytes != 64) {
                throw InvalidAlgorithmParameterException(
                    "Invalid key size $keySizeBytes; only 32-byte, 48-byte and 64-byte AES-SIV keys are supported")
            }
            return SivParameters(keySizeBytes, variant)
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

/** An AES-SIV key; made by [common.Builder.buildKey]. */
class SivKey(@JvmField val keyBytes: SecretBytes, @JvmField val parameters: SivParameters, @JvmField val idRequirement: Int?) : Key() {
    @JvmField
    val outputPrefix: ByteData = when (parameters.variant) {
        SivParameters.Variant.TINK -> PrefixBytes.tinkPrefix(idRequirement)
        SivParameters.Variant.CRUNCHY -> PrefixBytes.legacyPrefix(idRequirement)
        SivParameters.Variant.NO_PREFIX -> PrefixBytes.EMPTY
    }
}

object SivSupport {
    /** AES-SIV is not FIPS-approved. */
    @JvmStatic
    fun check(parameters: SivParameters) {
        // The outcome depends only on the global FIPS-only flag. With the flag set,
        // isCompatible(1) is false and this throws.
        if (!Helpers.isCompatible(1)) throw GeneralSecurityException("Cannot use AES-SIV in FIPS-mode.")
    }
}
