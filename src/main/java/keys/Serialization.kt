/*
 * Contracts and carriers for turning keys into serialized forms and back. Serializers and parsers
 * move Parameters and Key objects to and from SerializedParameters, which wraps a KeyTemplate, and
 * SerializedKey. A PrimitiveConstructor turns a key into a usable object. LegacyKey keeps a key
 * known only by its serialization. KeyRegistry maps type URLs to KeyManager instances through one
 * process-wide instance, global, so a manager must be registered before getManager asks for its
 * URL.
 */
package keys

import com.google.crypto.tink.shaded.protobuf.ByteString
import crypto.Parameters
import keydata.Key
import proto.KeyMaterialType
import proto.KeyTemplate
import proto.OutputPrefixType
import java.security.GeneralSecurityException

interface ParametersSerializer {
    fun serializeParameters(parameters: Parameters): SerializedParameters
}

interface ParametersParser {
    fun parseParameters(format: SerializedParameters): Parameters
}

interface KeySerializer {
    fun serializeKey(x: Key): SerializedKey
}

interface KeyParser {
    fun parseKey(key: SerializedKey): Key
}

interface PrimitiveConstructor {
    fun constructPrimitive(key: Key): Any
}

class SerializedParameters private constructor(@JvmField val template: KeyTemplate) {
    companion object {
        @JvmStatic
        fun create(template: KeyTemplate): SerializedParameters = SerializedParameters(template)
    }
}

/** A key as its type URL, proto bytes, material type, output prefix type and id requirement. */
class SerializedKey private constructor(
    @JvmField val typeUrl: String,
    @JvmField val value: ByteString,
    @JvmField val keyMaterialType: KeyMaterialType,
    @JvmField val outputPrefixType: OutputPrefixType,
    @JvmField val idRequirement: Int?,
) {
    companion object {
        @JvmStatic
        fun create(typeUrl: String, value: ByteString, materialType: KeyMaterialType, outputPrefixType: OutputPrefixType,
                   idRequirement: Int?): SerializedKey =
            SerializedKey(typeUrl, value, materialType, outputPrefixType, idRequirement)
    }
}

/** A key known only by its serialization. */
class LegacyKey(@JvmField val serialization: SerializedKey) : Key() {
    companion object {
        @JvmStatic
        fun checkAccess(serialization: SerializedKey) {
            // Only UNKNOWN_KEYMATERIAL is refused; SYMMETRIC, both asymmetric types and REMOTE
            // pass.
            if (serialization.keyMaterialType == KeyMaterialType.UNKNOWN_KEYMATERIAL) {
                throw GeneralSecurityException("Cannot access a key of unknown key material type")
            }
        }
    }
}

/** Makes primitives from the proto bytes of its key type (caller's). */
interface KeyManager {
    fun getPrimitive(value: ByteString): Any
}

class KeyRegistry {
    /**
     * A concurrent map lets registration and lookup run on different threads without extra
     * locking.
     */
    private val managers = java.util.concurrent.ConcurrentHashMap<String, KeyManager>()

    fun register(typeUrl: String, manager: KeyManager) {
        // Registering a URL again replaces its earlier manager.
        managers[typeUrl] = manager
    }

    /**
     * Lookup uses only the type URL; the primitive class appears only in the error message.
     */
    fun getManager(primitive: Class<*>, typeUrl: String): KeyManager = managers[typeUrl]
        ?: throw GeneralSecurityException("No key manager for type $typeUrl and primitive ${primitive.name}")

    companion object {
        @JvmField
        val global = KeyRegistry()
    }
}
