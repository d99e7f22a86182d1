package shared

object Helpers {
    /** FIPS-only mode: off by default. */
    @JvmField
    var fipsOnly = false

    /** Level 1 (not FIPS-approved) runs only outside FIPS-only mode. */
    @JvmStatic
    fun isCompatible(level: Int): Boolean = !fipsOnly

    /** Level 2 needs the BoringCrypto module in FIPS-only mode, and this JVM lacks it. */
    @JvmStatic
    fun isFipsCompatible(level: Int): Boolean = !fipsOnly

    /**
     * Appends to [builder] itself and returns its whole content. For example, "n=" with 5 and ";"
     * gives "n=5;".
     */
    @JvmStatic
    fun concat(builder: StringBuilder, value: Int, suffix: String): String = builder.append(value).append(suffix).toString()
}
