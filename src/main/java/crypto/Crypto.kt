/*
 * Base types: Parameters for key settings, Primitive for computing a MAC over bytes.
 */
package crypto

abstract class Parameters

interface Primitive {
    fun computeMac(data: ByteArray): ByteArray
}
