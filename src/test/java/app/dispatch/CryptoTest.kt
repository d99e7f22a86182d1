/*
 * Tests TypedDispatcher's crypto kinds. Kind 22 serializes and parses AES-SIV parameters and keys,
 * other kinds build ciphers and MACs from keys, and kind 3 hands back a legacy key's
 * serialization. The helpers at the top build keys and templates, so each case differs only in
 * URL, value bytes, prefix type, id or material type. Outputs are compared with fixed hex bytes.
 * Helpers.fipsOnly is a global switch that some tests turn on, and leaveFipsMode resets it after
 * each test.
 */
package app.dispatch

import aead.SivKey
import aead.SivParameters
import aead.SivParameters.Variant
import bytes.ByteData
import com.google.crypto.tink.shaded.protobuf.ByteString
import common.Builder
import crypto.Primitive
import engines.SivCipher
import keys.*
import mackeys.CmacKey
import mackeys.HmacKey
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import proto.KeyMaterialType
import proto.KeyMaterialType.*
import proto.KeyTemplate
import proto.OutputPrefixType
import proto.OutputPrefixType.*
import secrets.SecretBytes
import shared.Helpers
import java.security.GeneralSecurityException
import java.security.InvalidKeyException

const val SIV_URL = "type.googleapis.com/google.crypto.tink.AesSivKey"

/**
 * Two hex digits per byte, so "0100000009" is 5 bytes. An odd trailing digit is dropped.
 */
fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

fun sivKey(size: Int, variant: Variant, id: Int?): SivKey = Builder(12, false).apply {
    parameters = SivParameters.builder().setKeySizeBytes(size).apply { this.variant = variant }.build()
    // Key bytes are 0, 1, …, size - 1, the sequence keysRoundTrip expects after the header bytes.
    payload = SecretBytes(ByteData.copyFrom(ByteArray(size) { it.toByte() }), 12)
    // Read back as the key's id requirement in keysRoundTrip.
    detail = id
}.buildKey()

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    private val siv = TypedDispatcher(22)

    private fun proto(s: String) = ByteString.copyFrom(hex(s))
    // Every template carries the TINK prefix type; b() hands back the built message.
    private fun template(url: String, value: String) =
        SerializedParameters.create(KeyTemplate.newBuilder().setTypeUrl(url).setValue(proto(value)).setOutputPrefixType(TINK).b() as KeyTemplate)
    // Defaults are RAW prefix, no id and symmetric material.
    private fun key(url: String, value: ByteString, type: OutputPrefixType = RAW, id: Int? = null, material: KeyMaterialType = SYMMETRIC) =
        SerializedKey.create(url, value, material, type, id)
    private fun mac(kind: Int, key: keydata.Key) = TypedDispatcher(kind).constructPrimitive(key) as Primitive
    // Any GeneralSecurityException passes, subclasses included.
    private fun refused(block: () -> Unit) = assertThrows(GeneralSecurityException::class.java) { block() }

    @After
    fun leaveFipsMode() {
        Helpers.fipsOnly = false
    }

    @Test
    fun parametersRoundTripThroughATemplate() {
        // A 64-byte TINK parameter set serializes under SIV_URL to the value bytes 0840.
        val template = siv.serializeParameters(SivParameters.builder().setKeySizeBytes(64).apply { variant = Variant.TINK }.build()).template
        assertEquals(listOf(SIV_URL, TINK), listOf(template.getTypeUrl(), template.getOutputPrefixType()))
        assertArrayEquals(hex("0840"), template.getValue().toByteArray())
        val parsed = siv.parseParameters(SerializedParameters.create(template)) as SivParameters
        assertEquals(listOf(64, Variant.TINK), listOf(parsed.keySizeBytes, parsed.variant))
        // An unknown field is skipped; a foreign URL, a version other than 0 and a bad proto are refused.
        assertEquals(32, (siv.parseParameters(template(SIV_URL, "18050820")) as SivParameters).keySizeBytes)
        // A foreign URL fails with IllegalArgumentException, not GeneralSecurityException.
        assertThrows(IllegalArgumentException::class.java) { siv.parseParameters(template("other", "0840")) }
        refused { siv.parseParameters(template(SIV_URL, "08401001")) }
        refused { siv.parseParameters(template(SIV_URL, "08")) }
    }

    @Test
    fun keysRoundTrip() {
        // Id 0x01020304 makes each of the id's four bytes distinct in the prefix.
        val serialized = siv.serializeKey(sivKey(64, Variant.TINK, 0x01020304))
        assertEquals(listOf(SIV_URL, SYMMETRIC, TINK, 0x01020304),
            listOf(serialized.typeUrl, serialized.keyMaterialType, serialized.outputPrefixType, serialized.idRequirement))
        // The value is the bytes 1240 followed by the 64 key bytes.
        assertArrayEquals(hex("1240") + ByteArray(64) { it.toByte() }, serialized.value.toByteArray())
        val parsed = siv.parseKey(serialized) as SivKey
        assertArrayEquals(serialized.value.toByteArray(), siv.serializeKey(parsed).value.toByteArray())
        // A TINK prefix is byte 1 then the id big-endian: 1, then 1, 2, 3, 4.
        assertEquals(listOf(Variant.TINK, 0x01020304, "[1, 1, 2, 3, 4]"),
            listOf(parsed.parameters.variant, parsed.idRequirement, parsed.outputPrefix.toByteArray().contentToString()))
        for ((variant, id) in listOf(Variant.CRUNCHY to 7, Variant.NO_PREFIX to null)) {
            val key = siv.parseKey(siv.serializeKey(sivKey(32, variant, id))) as SivKey
            assertEquals(listOf(variant, id), listOf(key.parameters.variant, key.idRequirement))
        }
        // A LEGACY key with id 5 gets byte 0 then the id: 00 00000005.
        assertArrayEquals(hex("0000000005"), (siv.parseKey(key(SIV_URL, serialized.value, LEGACY, 5)) as SivKey).outputPrefix.toByteArray())
    }

    @Test
    fun badKeysAreRefused() {
        // As with parameters, a foreign URL throws IllegalArgumentException. The malformed values
        // below and a NO_PREFIX key with an id throw GeneralSecurityException.
        assertThrows(IllegalArgumentException::class.java) { siv.parseKey(key("other", proto("1240"))) }
        refused { siv.parseKey(key(SIV_URL, proto("124001"))) }
        refused { siv.parseKey(key(SIV_URL, proto("0801"))) }
        refused { siv.parseKey(key(SIV_URL, proto("120100"))) }
        // Refused while the key is built, before any serialization.
        refused { sivKey(64, Variant.NO_PREFIX, 1) }
    }

    @Test
    fun legacyKeysGiveTheirSerializationAfterTheAccessCheck() {
        val serialized = key("url", proto("01"), material = REMOTE)
        // REMOTE material passes the access check, and the same object comes back.
        assertSame(serialized, TypedDispatcher(3).serializeKey(LegacyKey(serialized)))
        refused { TypedDispatcher(3).serializeKey(LegacyKey(key("url", proto("01"), material = UNKNOWN_KEYMATERIAL))) }
    }

    @Test
    fun sivCipherEncryptsDeterministicallyWithThePrefix() {
        // Kind 16 accepts only 64-byte keys, as the size error below shows.
        val cipher = TypedDispatcher(16).constructPrimitive(sivKey(64, Variant.TINK, 9)) as SivCipher
        val ciphertext = cipher.encryptDeterministically("message".toByteArray(), hex("01"))
        // The ciphertext starts with the TINK prefix for id 9: 01 then 00000009.
        assertArrayEquals(hex("0100000009"), ciphertext.copyOf(5))
        // The same plaintext and associated data give the same bytes.
        assertArrayEquals(ciphertext, cipher.encryptDeterministically("message".toByteArray(), hex("01")))
        assertEquals("message", String(cipher.decryptDeterministically(ciphertext, hex("01"))))
        // Changing byte 4, the last prefix byte, or byte 10, past the prefix, gets the ciphertext
        // refused.
        for (index in listOf(4, 10)) refused { cipher.decryptDeterministically(ciphertext.clone().also { it[index]++ }, hex("01")) }
        val e = assertThrows(InvalidKeyException::class.java) { TypedDispatcher(16).constructPrimitive(sivKey(32, Variant.TINK, 9)) }
        assertEquals("invalid key size: 32 bytes; key must have 64 bytes", e.message)
        // In FIPS-only mode even a valid 64-byte key is refused.
        Helpers.fipsOnly = true
        refused { TypedDispatcher(16).constructPrimitive(sivKey(64, Variant.TINK, 9)) }
    }

    @Test
    fun legacyKeyMacsCarryTheirOutputPrefix() {
        // Registered globally under "echo". Its MAC is the key value followed by the data, so the
        // output shows exactly what the legacy wrapper passed in.
        KeyRegistry.global.register("echo", object : KeyManager {
            override fun getPrimitive(value: ByteString) = object : Primitive {
                override fun computeMac(data: ByteArray) = value.toByteArray() + data
            }
        })
        fun legacyMac(type: OutputPrefixType, id: Int?) = mac(17, LegacyKey(key("echo", proto("07"), type, id))).computeMac(hex("05"))
        // Id 258 is 00000102. The TINK output is 01 00000102, then key byte 07 and data 05.
        assertArrayEquals(hex("01000001020705"), legacyMac(TINK, 258))
        // LEGACY uses prefix 00 00000102, and the data reaches the MAC as 05 00, with a zero byte
        // appended.
        assertArrayEquals(hex("0000000102070500"), legacyMac(LEGACY, 258))
        // CRUNCHY gives the same 00 prefix as LEGACY, but with the data unchanged.
        assertArrayEquals(hex("00000001020705"), legacyMac(CRUNCHY, 258))
        assertArrayEquals(hex("0705"), legacyMac(RAW, null))
        // No manager is registered for "none".
        refused { mac(17, LegacyKey(key("none", proto("07")))) }
    }

    @Test
    fun aesCmacMatchesNistExample() {
        // NIST SP 800-38B, AES-256, example 2, tag cut to 10 bytes.
        val key = CmacKey(hex("603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4"), 10)
        // Kinds 26 and 27 give the same tag and the same size error.
        for (kind in listOf(26, 27)) {
            assertArrayEquals(hex("28a7023f452e8f82bd4b"), mac(kind, key).computeMac(hex("6bc1bee22e409f96e93d7e117393172a")))
            // A 16-byte key is refused at construction with this message.
            val e = assertThrows(GeneralSecurityException::class.java) { mac(kind, CmacKey(ByteArray(16), 16)) }
            assertEquals("AesCmacKey size wrong, must be 32 bytes", e.message)
        }
        Helpers.fipsOnly = true
        // Only kind 26 is checked under FIPS-only mode.
        refused { mac(26, key) }
    }

    @Test
    fun hmacMatchesRfc4231() {
        // Twenty bytes of 0x0b, SHA256 and a 32-byte tag.
        val key = HmacKey(ByteArray(20) { 0x0b }, "SHA256", 32)
        val tag = hex("b0344c61d8db38535ca8afceaf0bf12b881dc200c9833da726e9376c2e32cff7")
        // Kinds 28 and 0 give the same tag.
        for (kind in listOf(28, 0)) assertArrayEquals(tag, mac(kind, key).computeMac("Hi There".toByteArray()))
        Helpers.fipsOnly = true
        // Only kind 28 is checked under FIPS-only mode.
        refused { mac(28, key) }
    }
}
