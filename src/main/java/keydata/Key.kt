/*
 * Base type shared by the key classes SivKey, CmacKey, HmacKey and LegacyKey.
 */
package keydata

abstract class Key
