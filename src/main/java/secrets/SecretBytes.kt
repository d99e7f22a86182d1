/*
 * Pairs key material with an integer kind; buildKey compares the key size against data.
 */
package secrets

import bytes.ByteData

class SecretBytes(@JvmField val data: ByteData, @JvmField val kind: Int)
