/*
 * Hand-written protobuf messages for key templates and AES-SIV keys. KeyTemplate carries a type
 * URL, format bytes and an output prefix type. SivKeyFormat and SivKeyProto encode and decode
 * their fields in wire format. Serialization goes through the private write helper, which runs a
 * field-writing lambda on a CodedOutputStream, and parsing goes through read, which hands each tag
 * to a lambda that reads or skips it.
 */
package proto

import com.google.crypto.tink.shaded.protobuf.ByteString
import com.google.crypto.tink.shaded.protobuf.CodedInputStream
import com.google.crypto.tink.shaded.protobuf.CodedOutputStream
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite
import com.google.crypto.tink.shaded.protobuf.u_2

enum class OutputPrefixType {
    UNKNOWN_PREFIX, TINK, LEGACY, RAW, CRUNCHY;

    /**
     * The wire number is the ordinal, so the declaration order must not change: TINK is 1, RAW is
     * 3 and CRUNCHY is 4.
     */
    fun number(): Int = ordinal
}

enum class KeyMaterialType { UNKNOWN_KEYMATERIAL, SYMMETRIC, ASYMMETRIC_PRIVATE, ASYMMETRIC_PUBLIC, REMOTE }

/** A key type URL, the proto bytes of its format and the output prefix type. */
data class KeyTemplate(
    private var typeUrl: String = "",
    private var value: ByteString = ByteString.EMPTY,
    private var outputPrefixType: OutputPrefixType = OutputPrefixType.UNKNOWN_PREFIX,
) {
    /**
     * The fields are private vars, so only this class's nested Builder and companion code can
     * change them.
     */
    fun getTypeUrl(): String = typeUrl
    fun getValue(): ByteString = value
    fun getOutputPrefixType(): OutputPrefixType = outputPrefixType

    class Builder : u_2(KeyTemplate(), { (it as KeyTemplate).copy() }) {
        private fun edit(): KeyTemplate {
            e()
            return b as KeyTemplate
        }

        fun setTypeUrl(typeUrl: String): Builder = apply { edit().typeUrl = typeUrl }
        fun setValue(value: ByteString): Builder = apply { edit().value = value }
        fun setOutputPrefixType(type: OutputPrefixType): Builder = apply { edit().outputPrefixType = type }
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

/** AesSivKeyFormat: 1 key_size, 2 version. */
data class SivKeyFormat(private var keySize: Int = 0, private var version: Int = 0) {
    fun getKeySize(): Int = keySize
    fun getVersion(): Int = version
    /**
     * Zero fields are left out, as proto3 omits default values, so keySize 64 with version 0
     * encodes as the two bytes 08 40.
     */
    fun toByteString(): ByteString = write { if (keySize != 0) it.writeUInt32(1, keySize); if (version != 0) it.writeUInt32(2, version) }

    companion object {
        @JvmStatic
        fun newBuilder(): u_2 = u_2(SivKeyFormat()) { (it as SivKeyFormat).copy() }

        @JvmStatic
        fun setKeySize(message: SivKeyFormat, keySize: Int) {
            // Mutates the given message in place.
            message.keySize = keySize
        }

        @JvmStatic
        fun parseFrom(bytes: ByteString, registry: ExtensionRegistryLite): SivKeyFormat = SivKeyFormat().also { m ->
            read(bytes) { input, tag ->
                when (tag) {
                    // Tag 8 is field 1 and tag 16 is field 2, both varints; any other tag is
                    // skipped, so unknown fields are tolerated.
                    8 -> m.keySize = input.readUInt32()
                    16 -> m.version = input.readUInt32()
                    else -> input.skipField(tag)
                }
            }
        }
    }
}

/** AesSivKey: 1 version, 2 key_value. */
data class SivKeyProto(private var version: Int = 0, private var keyValue: ByteString = ByteString.EMPTY) {
    fun getVersion(): Int = version
    fun getKeyValue(): ByteString = keyValue
    /**
     * key_value is written as field 2, length-delimited, so a 32-byte key with version 0 encodes
     * as 0x12, 0x20 and then the key bytes.
     */
    fun toByteString(): ByteString = write { if (version != 0) it.writeUInt32(1, version); if (keyValue.size() != 0) it.writeBytes(2, keyValue) }

    companion object {
        @JvmStatic
        fun newBuilder(): u_2 = u_2(SivKeyProto()) { (it as SivKeyProto).copy() }

        @JvmStatic
        fun setKeyValue(message: SivKeyProto, keyValue: ByteString) {
            message.keyValue = keyValue
        }

        @JvmStatic
        fun parseFrom(bytes: ByteString, registry: ExtensionRegistryLite): SivKeyProto = SivKeyProto().also { m ->
            read(bytes) { input, tag ->
                when (tag) {
                    8 -> m.version = input.readUInt32()
                    // Tag 18 is field 2 with the length-delimited wire type.
                    18 -> m.keyValue = input.readBytes()
                    else -> input.skipField(tag)
                }
            }
        }
    }
}

/** The protobuf wire bytes of what [fields] writes. */
private fun write(fields: (CodedOutputStream) -> Unit): ByteString {
    val out = ByteString.newOutput()
    // CodedOutputStream buffers its output, so without flush the ByteString could lack trailing
    // bytes.
    CodedOutputStream.newInstance(out).also(fields).flush()
    return out.toByteString()
}

/** Hands each field's tag to [field], which reads or skips it; malformed bytes throw InvalidProtocolBufferException. */
private fun read(bytes: ByteString, field: (CodedInputStream, Int) -> Unit) {
    val input = bytes.newCodedInput()
    var tag = input.readTag()
    // readTag returns 0 at the end of input, which ends the loop. Each handler must consume or
    // skip its field so that the next readTag lands on a tag.
    while (tag != 0) {
        field(input, tag)
        tag = input.readTag()
    }
}
