/*
 * One mutable builder serves two products, chosen by which method is called. build turns
 * backendName, payload and detail into a TransportContext. buildKey turns parameters, payload and
 * detail into an SivKey after cross-checking them. Both paths call finish first, which sets built,
 * so any second call of either method throws IllegalStateException.
 */
package common

import aead.SivKey
import aead.SivParameters
import crypto.Parameters
import encoding.Priorities
import secrets.SecretBytes
import shared.TransportContext
import java.security.GeneralSecurityException

/**
 * Shared builder: [build] gives a transport context (payload: extras, detail: priority); kind 12's
 * [buildKey] gives an AES-SIV key (payload: key bytes, detail: id requirement). It builds once.
 */
class Builder(@JvmField val kind: Int, @JvmField var built: Boolean) {
    @JvmField var payload: Any? = null
    @JvmField var detail: Any? = null
    @JvmField var parameters: Parameters? = null
    private var backendName: String? = null

    fun setBackendName(name: String?): Builder = apply { backendName = name }

    fun build(): TransportContext {
        finish()
        // backendName must be set, or this throws NullPointerException. A null detail falls back
        // to Priorities.DEFAULT.
        return TransportContext(backendName!!, payload as ByteArray?, detail as Priorities? ?: Priorities.DEFAULT)
    }

    fun buildKey(): SivKey {
        // finish runs before validation, so a key that fails the checks below still leaves the
        // builder spent.
        finish()
        val parameters = parameters as SivParameters
        val keyBytes = payload as SecretBytes
        // The casts throw ClassCastException when a field holds the wrong type; detail must be an
        // Int or null.
        val idRequirement = detail as Int?
        if (keyBytes.data.size() != parameters.keySizeBytes) {
            throw GeneralSecurityException("Key size mismatch between parameters and key bytes")
        }
        // A key needs an id exactly when its variant adds a prefix. TINK with id 7 passes,
        // NO_PREFIX with id 7 fails, and TINK with a null id fails.
        if ((idRequirement != null) != (parameters.variant != SivParameters.Variant.NO_PREFIX)) {
            throw GeneralSecurityException("ID requirement does not match the parameters' variant")
        }
        return SivKey(keyBytes, parameters, idRequirement)
    }

    private fun finish() {
        check(!built) { "Already built" }
        built = true
    }
}
