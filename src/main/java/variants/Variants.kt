/*
 * Maps SIV variants to and from proto output prefix types, and wraps a MAC so its tags carry the
 * key's prefix.
 */
package variants

import aead.SivParameters.Variant
import crypto.Primitive
import proto.OutputPrefixType
import java.security.GeneralSecurityException

object VariantConverter {
    @JvmStatic
    fun toProto(variant: Variant): OutputPrefixType = when (variant) {
        Variant.TINK -> OutputPrefixType.TINK
        Variant.CRUNCHY -> OutputPrefixType.CRUNCHY
        Variant.NO_PREFIX -> OutputPrefixType.RAW
    }

    @JvmStatic
    fun fromProto(type: OutputPrefixType): Variant = when (type) {
        OutputPrefixType.TINK -> Variant.TINK
        // LEGACY and CRUNCHY both read back as CRUNCHY, and toProto(CRUNCHY) gives CRUNCHY, so
        // LEGACY does not survive a round trip. UNKNOWN_PREFIX throws and reports number 0.
        OutputPrefixType.CRUNCHY, OutputPrefixType.LEGACY -> Variant.CRUNCHY
        OutputPrefixType.RAW -> Variant.NO_PREFIX
        else -> throw GeneralSecurityException("Unable to parse OutputPrefixType: " + type.number())
    }
}

/** A MAC whose tags start with [prefix]; a LEGACY key's MAC covers the data and a 0x00 byte. */
class PrefixedPrimitive(
    @JvmField val primitive: Primitive,
    @JvmField val outputPrefix: OutputPrefixType,
    @JvmField val prefix: ByteArray,
) : Primitive {
    /**
     * The prefix lies outside the MAC input, so a 5-byte prefix and a 16-byte inner tag give a
     * 21-byte result.
     */
    override fun computeMac(data: ByteArray): ByteArray =
        prefix + primitive.computeMac(if (outputPrefix == OutputPrefixType.LEGACY) data + 0 else data)
}
