/*
 * Implements several unrelated callback and service interfaces in one class, and kind picks the
 * variant in accept, serializeKey, constructPrimitive and handle. The AES-SIV methods form
 * matching pairs: serializeParameters with parseParameters, and serializeKey (kind 22) with
 * parseKey, converting between in-memory objects and protobuf records under one type URL.
 * constructPrimitive turns SIV, CMAC, HMAC or legacy keys into ciphers or MACs. apply lists
 * transport contexts from a database, acquire opens a DRM session, and the companion decodes a
 * bitmap and rotates it by its EXIF orientation. The methods share no mutable state.
 */
package app.dispatch

import aead.SivKey
import aead.SivParameters
import aead.SivSupport
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.UnsupportedSchemeException
import android.util.Base64
import bytes.ByteData
import common.Builder
import crypto.Parameters
import crypto.Primitive
import drm.DrmUnsupportedException
import drm.FrameworkDrm
import drm.MediaDrmHandle
import drm.MediaDrmProvider
import encoding.Priorities
import engines.MacEngine
import engines.SivCipher
import exif.ExifAttribute
import exif.ExifReader
import futures.ImmediateFuture
import image.ImageDecodeException
import keydata.Key
import keys.KeyParser
import keys.KeyRegistry
import keys.KeySerializer
import keys.LegacyKey
import keys.ParametersParser
import keys.ParametersSerializer
import keys.PrefixBytes
import keys.PrimitiveConstructor
import keys.Providers
import keys.SerializedKey
import keys.SerializedParameters
import mac.ProviderMac
import mackeys.CmacKey
import mackeys.HmacKey
import proto.KeyMaterialType
import proto.KeyTemplate
import proto.OutputPrefixType
import proto.SivKeyFormat
import proto.SivKeyProto
import secrets.SecretBytes
import shared.ContextBuilders
import shared.Helpers
import storage.DbFunction
import stubs.NoOp
import util.ListenerEvent
import variants.PrefixedPrimitive
import variants.VariantConverter
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.Provider
import java.util.ArrayList
import java.util.UUID

/**
 * Shared implementation of several callbacks; [kind] selects the behaviour where they differ.
 */
class TypedDispatcher(@JvmField val kind: Int) :
    ItemsCallback, ListenerEvent, CommandHandler, ParametersSerializer, MediaDrmProvider,
    KeySerializer, KeyParser, ParametersParser, PrimitiveConstructor, DbFunction {

    companion object {
        private const val AES_SIV_TYPE_URL = "type.googleapis.com/google.crypto.tink.AesSivKey"

        /**
         * Decodes the first length bytes, reads the EXIF Orientation tag from those same bytes,
         * and rotates to match. Throws ImageDecodeException when BitmapFactory returns null or
         * EXIF reading throws IOException.
         */
        @JvmStatic
        @Throws(ImageDecodeException::class)
        fun decodeOrientedBitmap(data: ByteArray, length: Int): Bitmap {
            var bitmap: Bitmap? = BitmapFactory.decodeByteArray(data, /* offset= */ 0, length)
            var rotationDegrees = 0

            bitmap ?: throw ImageDecodeException(
                "Could not decode image data with BitmapFactory. (data.length = "
                    + data.size
                    + ", input length = "
                    + length
                    + ")"
            )

            val metadata: ExifReader =
                try {
                    // use closes the stream once the EXIF reader has been built.
                    ByteArrayInputStream(data, 0, length).use { imageData ->
                        ExifReader(imageData)
                    }
                } catch (e: IOException) {
                    throw ImageDecodeException(e)
                }

            val orientationAttribute: ExifAttribute? = metadata.getAttribute("Orientation")
            // A missing tag or a value that is not a number counts as 1, which falls through to no
            // rotation.
            val orientation: Int =
                if (orientationAttribute != null) {
                    try {
                        orientationAttribute.getIntValue(metadata.byteOrder)
                    } catch (e: NumberFormatException) {
                        1
                    }
                } else {
                    1
                }

            // For example, orientation 6 gives 90 degrees and 3 gives 180; orientations 1 and 2,
            // and any value not listed, leave the bitmap as decoded.
            when (orientation) {
                6, 7 ->
                    rotationDegrees = 90

                3, 4 ->
                    rotationDegrees = 180

                5, 8 ->
                    rotationDegrees = 270

                else -> {
                    // Does not rotate the image.
                }
            }

            if (rotationDegrees != 0) {
                val matrix = Matrix()
                matrix.postRotate(rotationDegrees.toFloat())
                // Produces a rotated copy over the full bounds without filtering; for 90 and 270
                // degrees, the width and height of the result are swapped.
                bitmap =
                    Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        matrix,
                        false,
                    )
            }

            return bitmap
        }
    }

    /**
     * Keeps only the key size and the variant; the variant becomes the template's output prefix
     * type.
     */
    override fun serializeParameters(parameters: Parameters): SerializedParameters {
        val sivParameters = parameters as SivParameters
        val template = KeyTemplate.newBuilder()
        template.setTypeUrl(AES_SIV_TYPE_URL)
        val format: com.google.crypto.tink.shaded.protobuf.u_2 = SivKeyFormat.newBuilder()
        val keySize = sivParameters.keySizeBytes
        format.e()
        SivKeyFormat.setKeySize(format.b as SivKeyFormat, keySize)
        template.setValue((format.b() as SivKeyFormat).toByteString())
        template.setOutputPrefixType(VariantConverter.toProto(sivParameters.variant))
        return SerializedParameters.create(template.b() as KeyTemplate)
    }

    /**
     * Kind 1 pauses, 6 plays, 7 prepares and 4 stops; every other kind, including 0, releases.
     */
    override fun accept(result: Any?) {
        val listener = result as ControllerCallback
        when (kind) {
            1 -> listener.onPause()
            6 -> listener.onPlay()
            7 -> listener.onPrepare()
            4 -> listener.stop()
            else -> listener.onRelease()
        }
    }

    override fun onItems(listener: ControllerCallback, record: ControllerRecord?, items: List<*>?) {
        listener.setItems(items)
    }

    /**
     * The join with events plus DISTINCT returns each transport context that has at least one
     * event exactly once, however many events point to it.
     */
    override fun apply(input: Any?): Any {
        val db = input as SQLiteDatabase
        val c = db.rawQuery(
            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
            arrayOf<String>(),
        )
        val result: ArrayList<Any?> = ArrayList<Any?>()
        try {
            while (c.moveToNext()) {
                val e =
                    ContextBuilders.builder()
                e.setBackendName(c.getString(1))
                // The stored integer priority is converted back with Priorities.fromValue.
                e.detail = Priorities.fromValue(c.getInt(2))
                val rawExtras = c.getString(3)
                // Extras are stored Base64-encoded; a null column stays null instead of being
                // decoded.
                val extras =
                    if (rawExtras == null) null else Base64.decode(rawExtras, Base64.DEFAULT)
                e.payload = extras
                result.add(e.build())
            }
        } finally {
            // Closing the cursor in finally frees it even if a row fails to convert.
            c.close()
        }
        return result
    }

    /**
     * Kind 22 encodes an AES-SIV key as symmetric key material holding the raw key bytes. Every
     * other kind expects a LegacyKey and returns its stored serialization after the access check.
     */
    override fun serializeKey(x: Key): SerializedKey {
        when (kind) {
            22 -> {
                val key = x as SivKey
                val protoKey: com.google.crypto.tink.shaded.protobuf.u_2 =
                    SivKeyProto.newBuilder()
                val keyBytes =
                    key.keyBytes.data.toByteArray()
                val keyValue =
                    com.google.crypto.tink.shaded.protobuf.ByteString.copyFrom(keyBytes, 0, keyBytes.size)
                protoKey.e()
                SivKeyProto.setKeyValue(protoKey.b as SivKeyProto, keyValue)
                val serialized = (protoKey.b() as SivKeyProto).toByteString()
                val prefixType = VariantConverter.toProto(key.parameters.variant)
                // The key's id requirement is stored unchanged, so parseKey can restore it.
                val idRequirement = key.idRequirement
                return SerializedKey.create(
                    AES_SIV_TYPE_URL,
                    serialized,
                    KeyMaterialType.SYMMETRIC,
                    prefixType,
                    idRequirement,
                )
            }
            else -> {
                // The stored serialization is returned without building a new one.
                val serializedKey = (x as LegacyKey).serialization
                LegacyKey.checkAccess(serializedKey)
                return serializedKey
            }
        }
    }

    /**
     * Rejects a different type URL with IllegalArgumentException and a nonzero version with
     * GeneralSecurityException. Protobuf parse failures are also rethrown as
     * GeneralSecurityException, with the cause attached.
     */
    override fun parseParameters(format: SerializedParameters): Parameters {
        if (format.template.getTypeUrl() != AES_SIV_TYPE_URL) {
            throw IllegalArgumentException(
                "Wrong type URL in call to AesSivParameters.parseParameters: " +
                    format.template.getTypeUrl()
            )
        }
        val keyFormatProto: SivKeyFormat
        try {
            keyFormatProto =
                SivKeyFormat.parseFrom(
                    format.template.getValue(),
                    com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite.getEmptyRegistry(),
                )
            if (keyFormatProto.getVersion() != 0) {
                throw GeneralSecurityException("Only version 0 keys are accepted")
            }
        } catch (e: com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException) {
            throw GeneralSecurityException("Parsing AesSivParameters failed: ", e)
        }

        val builder = SivParameters.builder()
        builder.setKeySizeBytes(keyFormatProto.getKeySize())
        builder.variant = VariantConverter.fromProto(format.template.getOutputPrefixType())
        return builder.build()
    }

    /**
     * Kind picks the primitive: 16 for an AES-SIV cipher, 17 for a registry-backed legacy key, 26
     * and 27 for CMAC, 28 and the rest for HMAC.
     */
    override fun constructPrimitive(key: Key): Any {
        when (kind) {
            16 -> {
                val sivKey = key as SivKey
                SivSupport.check(sivKey.parameters)
                val keyBytes = sivKey.keyBytes.data.toByteArray()
                // Accepts only 64-byte keys; a 32-byte key throws "invalid key size: 32 bytes; key
                // must have 64 bytes".
                if (keyBytes.size != 64) {
                    val message = Helpers.concat(
                        StringBuilder("invalid key size: "),
                        keyBytes.size,
                        " bytes; key must have 64 bytes",
                    )
                    throw InvalidKeyException(message)
                }
                return SivCipher(
                    keyBytes,
                    sivKey.outputPrefix,
                )
            }
            17 -> {
                val serializedKey = (key as LegacyKey).serialization
                LegacyKey.checkAccess(serializedKey)
                val idRequirement = serializedKey.idRequirement
                // The primitive comes from the manager registered globally for the key's type URL.
                val manager =
                    KeyRegistry.global.getManager(
                        Primitive::class.java,
                        serializedKey.typeUrl,
                    )
                val primitive = manager.getPrimitive(serializedKey.value) as Primitive
                val outputPrefix = serializedKey.outputPrefixType
                // Wraps the primitive with the prefix for its output prefix type. TINK uses the
                // Tink prefix of the id, LEGACY and CRUNCHY both use the legacy prefix, RAW uses
                // no prefix, and any other type throws.
                return PrefixedPrimitive(
                    primitive,
                    outputPrefix,
                    when (outputPrefix) {
                        OutputPrefixType.TINK -> PrefixBytes.tinkPrefix(idRequirement).toByteArray()
                        OutputPrefixType.LEGACY -> PrefixBytes.legacyPrefix(idRequirement).toByteArray()
                        OutputPrefixType.RAW -> PrefixBytes.EMPTY.toByteArray()
                        OutputPrefixType.CRUNCHY -> PrefixBytes.legacyPrefix(idRequirement).toByteArray()
                        else -> throw GeneralSecurityException(
                            "unknown output prefix type " + outputPrefix.number()
                        )
                    },
                )
            }
            26 -> {
                val key1 = key as CmacKey
                // Only 32-byte CMAC keys are accepted, both here and in kind 27.
                if (key1.parameters.keySizeBytes != 32) {
                    throw GeneralSecurityException("AesCmacKey size wrong, must be 32 bytes")
                }
                // Only when Helpers.isCompatible(1) is true, the preferred provider is tried
                // first. If there is no provider or creation throws, the plain ProviderMac is
                // returned; otherwise the method throws.
                if (Helpers.isCompatible(1)) {
                    val provider: Provider? = Providers.preferred()
                    if (provider != null) {
                        try {
                            return ProviderMac.create(key1, provider)
                        } catch (e: GeneralSecurityException) {
                            // Fall back to the instance created without a provider.
                        }
                    }
                    return ProviderMac(key1)
                }
                throw GeneralSecurityException("Cannot use AES-CMAC in FIPS-mode.")
            }
            27 -> {
                val key1 = key as CmacKey
                if (key1.parameters.keySizeBytes != 32) {
                    throw GeneralSecurityException("AesCmacKey size wrong, must be 32 bytes")
                }
                // Unlike kind 26, no compatibility check is made before returning.
                return MacEngine(key1)
            }
            28 -> {
                val key1 = key as HmacKey
                val mac =
                    ProviderMac(key1)
                // The MAC is built first but returned only when Helpers.isFipsCompatible(2) is
                // true.
                if (Helpers.isFipsCompatible(2)) {
                    return mac
                }
                throw GeneralSecurityException(
                    "Can not use HMAC in FIPS-mode, as BoringCrypto module is not available."
                )
            }
            else -> {
                // Kinds not matched above get a MacEngine over an HmacKey; a key of another type
                // throws ClassCastException.
                return MacEngine(key as HmacKey)
            }
        }
    }

    override fun handle(session: SessionHost, record: ControllerRecord?, sampleOffsetUs: Int): Any {
        when (kind) {
            // These kinds reject every command by throwing.
            3, 5, 8, 10 -> {
                throw ClassCastException()
            }
            else -> {
                val player = session.player
                // Other kinds pass the record to the session and return an already-completed
                // future holding SessionResult(-6).
                session.onCommand(record)
                return ImmediateFuture(SessionResult(-6))
            }
        }
    }

    /**
     * Rejects a different type URL with IllegalArgumentException and a nonzero version with
     * GeneralSecurityException. The key size comes from the length of the stored key value, so a
     * 64-byte value gives keySizeBytes of 64.
     */
    override fun parseKey(key: SerializedKey): Key {
        if (key.typeUrl != AES_SIV_TYPE_URL) {
            throw IllegalArgumentException("Wrong type URL in call to AesSivParameters.parseParameters")
        }
        try {
            val keyProto =
                SivKeyProto.parseFrom(
                    key.value,
                    com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite.getEmptyRegistry(),
                )
            if (keyProto.getVersion() != 0) {
                throw GeneralSecurityException("Only version 0 keys are accepted")
            }
            val builder = SivParameters.builder()
            builder.setKeySizeBytes(keyProto.getKeyValue().size())
            builder.variant = VariantConverter.fromProto(key.outputPrefixType)
            val parameters = builder.build()
            val aesSivKey =
                Builder(
                    12,
                    false,
                )
            aesSivKey.payload = null
            aesSivKey.detail = null
            aesSivKey.parameters = parameters
            // The key bytes are copied into a new ByteData.
            val keyBytes = keyProto.getKeyValue().toByteArray()
            aesSivKey.payload =
                SecretBytes(
                    ByteData.copyFrom(keyBytes),
                    12,
                )
            // The id requirement comes from the serialized key rather than the protobuf record.
            aesSivKey.detail = key.idRequirement
            return aesSivKey.buildKey()
        } catch (e: com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException) {
            // Protobuf parse failures become GeneralSecurityException without the original cause.
            throw GeneralSecurityException("Parsing AesSivKey failed")
        }
    }

    /**
     * Any exception while creating the DRM object returns NoOp(4) instead of propagating.
     */
    override fun acquire(uuid: UUID): MediaDrmHandle {
        val drm: FrameworkDrm
        try {
            drm = FrameworkDrm(uuid)
        } catch (e: UnsupportedSchemeException) {
            return NoOp(4)
        } catch (e: Exception) {
            return NoOp(4)
        }
        try {
            // Requests the L3 security level; if that is unsupported, the MediaDrm is released
            // before NoOp(4) is returned, so no open session is left behind.
            drm.mediaDrm.setPropertyString("securityLevel", "L3")
        } catch (e: DrmUnsupportedException) {
            drm.mediaDrm.release()
            return NoOp(4)
        }
        return drm
    }
}
