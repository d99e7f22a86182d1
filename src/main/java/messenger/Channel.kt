/*
 * Encodes values into a tagged byte format and decodes them back. Each value starts with a type
 * byte, numbers follow little-endian, and strings and lists carry a compact size first. Decoding
 * mirrors encoding recursively, so list elements may be any supported type, nested lists included.
 * Other objects travel by reference: manager stores each one under an identifier when encoding,
 * and decoding resolves that identifier again.
 */
package messenger

import webview.Manager
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The standard message codec (null, booleans, Int, Long, String, List); any other object is written
 * as type 128 and its identifier in [manager].
 */
class Channel(@JvmField val manager: Manager) {

    fun encodeMessage(message: Any?): ByteBuffer {
        val out = ByteArrayOutputStream()
        write(out, message)
        return ByteBuffer.wrap(out.toByteArray())
    }

    /**
     * The order is set to little-endian to match how write lays out multi-byte values; a null
     * buffer decodes to null.
     */
    fun decodeMessage(bytes: ByteBuffer?): Any? = bytes?.let { read(it.order(ByteOrder.LITTLE_ENDIAN)) }

    private fun write(out: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> out.write(0)
            true -> out.write(1)
            false -> out.write(2)
            is Int -> { out.write(3); writeLittleEndian(out, value.toLong(), 4) }
            is Long -> { out.write(4); writeLittleEndian(out, value, 8) }
            is String -> {
                // Kotlin's toByteArray and String(ByteArray) both default to UTF-8, so the written
                // size counts bytes, not characters.
                val bytes = value.toByteArray()
                out.write(7); writeSize(out, bytes.size); out.write(bytes)
            }
            is List<*> -> { out.write(12); writeSize(out, value.size); value.forEach { write(out, it) } }
            else -> { out.write(128); write(out, manager.addInstance(value)) }
        }
    }

    /**
     * Sizes under 254 take one byte; 254 marks a 2-byte size and 255 a 4-byte size. For example,
     * 300 is written as 254, 0x2C, 0x01.
     */
    private fun writeSize(out: ByteArrayOutputStream, size: Int) = when {
        size < 254 -> out.write(size)
        size <= 0xffff -> { out.write(254); writeLittleEndian(out, size.toLong(), 2) }
        else -> { out.write(255); writeLittleEndian(out, size.toLong(), 4) }
    }

    private fun writeLittleEndian(out: ByteArrayOutputStream, value: Long, bytes: Int) {
        // Writes the low byte first, and write keeps only the low 8 bits of each shifted value, so
        // Int 258 becomes 02 01 00 00.
        for (i in 0 until bytes) out.write((value shr 8 * i).toInt())
    }

    /**
     * The type byte is masked to the range 0 to 255, so 128 reads as 128 and not as -128.
     */
    private fun read(buffer: ByteBuffer): Any? = when (val type = buffer.get().toInt() and 0xff) {
        0 -> null
        1 -> true
        2 -> false
        3 -> buffer.int
        4 -> buffer.long
        7 -> String(ByteArray(readSize(buffer)).also { buffer.get(it) })
        12 -> List(readSize(buffer)) { read(buffer) }
        // The identifier is decoded as a nested value and must come back as a Long.
        128 -> manager.getInstance(read(buffer) as Long)
        else -> throw IllegalArgumentException("Message corrupted: type $type")
    }

    /**
     * Mirrors writeSize: 254 reads an unsigned 2-byte size and 255 reads a 4-byte size.
     */
    private fun readSize(buffer: ByteBuffer): Int = when (val size = buffer.get().toInt() and 0xff) {
        254 -> buffer.short.toInt() and 0xffff
        255 -> buffer.int
        else -> size
    }
}
