/*
 * Holds bytes immutably by cloning them on entry in copyFrom and again on every toByteArray.
 */
package bytes

class ByteData private constructor(private val bytes: ByteArray) {
    fun toByteArray(): ByteArray = bytes.clone()

    fun size(): Int = bytes.size

    companion object {
        @JvmStatic
        fun copyFrom(bytes: ByteArray): ByteData = ByteData(bytes.clone())
    }
}
