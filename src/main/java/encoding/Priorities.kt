/*
 * Event priorities whose numeric value is the ordinal: 0 is DEFAULT and 2 is HIGHEST, while 3 or
 * any negative value throws.
 */
package encoding

enum class Priorities {
    DEFAULT, VERY_LOW, HIGHEST;

    companion object {
        @JvmStatic
        fun fromValue(value: Int): Priorities =
            entries.getOrNull(value) ?: throw IllegalArgumentException("Unknown Priority for value $value")
    }
}
