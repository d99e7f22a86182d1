package exif

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads IFD0 of a JPEG's Exif segment; data without Exif has no attributes. */
class ExifReader(input: InputStream) {
    @JvmField
    var byteOrder: ByteOrder = ByteOrder.BIG_ENDIAN
    private val attributes = HashMap<Int, ExifAttribute>()

    init {
        val data = DataInputStream(input)
        // 0xFFD8 is the JPEG start-of-image marker. Other data is read as having no attributes.
        if (data.readUnsignedShort() == 0xFFD8) {
            var marker = data.readUnsignedShort()
            // Segments run up to the start of scan (or the end of the image).
            while (marker != 0xFFDA && marker != 0xFFD9) {
                // The length field counts its own two bytes. A length below 2 throws
                // NegativeArraySizeException.
                val segment = ByteArray(data.readUnsignedShort() - 2)
                data.readFully(segment)
                // An APP1 segment is Exif only when it starts with "Exif" and two zero bytes. The
                // TIFF header follows those six bytes.
                if (marker == 0xFFE1 && segment.size > 6 && String(segment, 0, 6, Charsets.ISO_8859_1) == "Exif\u0000\u0000") {
                    try {
                        // slice() makes offsets count from the TIFF header's start, as IFD offsets
                        // do.
                        readTiff(ByteBuffer.wrap(segment, 6, segment.size - 6).slice())
                    } catch (e: RuntimeException) {
                        // Bad offsets surface here as buffer runtime exceptions, which are turned
                        // into IOException.
                        throw IOException("Malformed Exif data", e)
                    }
                    // Only the first Exif segment is read.
                    break
                }
                marker = data.readUnsignedShort()
            }
        }
    }

    private fun readTiff(tiff: ByteBuffer) {
        // "II" marks little-endian data; anything else is read big-endian.
        byteOrder = if (tiff.getShort(0) == 0x4949.toShort()) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
        // The IFD0 offset at byte 4 must be read after the byte order is set.
        tiff.order(byteOrder).position(tiff.getInt(4))
        // The entry count is unsigned.
        repeat(tiff.short.toInt() and 0xffff) {
            val tag = tiff.short.toInt() and 0xffff
            val format = tiff.short.toInt()
            tiff.int // component count
            // Each entry is 12 bytes. The last four hold the value or an offset to it, and are
            // kept raw.
            attributes[tag] = ExifAttribute(format, ByteArray(4).also { tiff.get(it) })
        }
    }

    /**
     * 0x0112 is the Orientation tag. Other names give null.
     */
    fun getAttribute(name: String): ExifAttribute? = if (name == "Orientation") attributes[0x0112] else null
}

/** An IFD entry: its format and the four bytes of its value. */
class ExifAttribute(@JvmField val format: Int, @JvmField val value: ByteArray) {
    /** A SHORT or LONG value in [byteOrder]; other formats throw NumberFormatException. */
    fun getIntValue(byteOrder: ByteOrder): Int {
        val buffer = ByteBuffer.wrap(value).order(byteOrder)
        return when (format) {
            // A SHORT value sits in the first two bytes and is read unsigned.
            3 -> buffer.short.toInt() and 0xffff
            4 -> buffer.int
            else -> throw NumberFormatException("Not an int value: format $format")
        }
    }
}
