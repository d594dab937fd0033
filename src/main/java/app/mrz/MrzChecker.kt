/*
 * Works on OCR text of a TD1 card's MRZ using the ICAO 9303 field layout. The first line's pattern
 * identifies the issuing state, and the second line is mended character by character according to
 * what each position may hold.
 */
package app.mrz

import java.util.Locale

/**
 * Finds and mends the MRZ of a TD1 ID card in OCR text.
 */
object MrzChecker {
    private val toDigit = mapOf(
        'O' to '0', 'Q' to '0', 'D' to '0', 'I' to '1', 'L' to '1',
        'Z' to '2', 'S' to '5', 'G' to '6', 'B' to '8',
    )
    private val toLetter = mapOf('0' to 'O', '1' to 'I', '2' to 'Z', '5' to 'S', '6' to 'G', '8' to 'B')

    fun isUaeMrz(text: String) = hasFirstLine(text, "ARE")
    fun isOmanMrz(text: String) = hasFirstLine(text, "OMN")
    fun isKuwaitMrz(text: String) = hasFirstLine(text, "KWT")
    fun isBahrainMrz(text: String) = hasFirstLine(text, "BHR")

    /** A first line: document code, the issuing state, a nine-character number and its check digit. */
    private fun hasFirstLine(text: String, state: String) =
        Regex("[ACI][A-Z0-9<]$state[A-Z0-9<]{9}[0-9]")
            .containsMatchIn(text.replace(" ", "").uppercase(Locale.ROOT))

    /**
     * Mends letters read for digits and digits read for letters, by field position, in a
     * 30-character second line. Sex and optional data take both and stay as read.
     */
    fun correctLine2(line: String): String {
        // The field positions only hold for TD1's 30-character lines, so a line of any other
        // length comes back unchanged.
        if (line.length != 30) return line
        return line.mapIndexed { i, c ->
            when (i) {
                // Index 7 is the sex and 18..28 the optional data, 15..17 is the nationality (all
                // letters), and the rest are dates and check digits (all digits); so "88O315" at
                // the start becomes "880315", and "0MN" at 15 becomes "OMN".
                7, in 18..28 -> c
                in 15..17 -> toLetter[c] ?: c
                else -> toDigit[c] ?: c
            }
        }.joinToString("")
    }

    /**
     * Removes every filler, so "AB123<<<<" gives "AB123".
     */
    fun cleanDocumentNumber(number: String) = number.replace("<", "")

    /**
     * Maps each look-alike digit to its letter, so "8HR" becomes "BHR".
     */
    fun correctCountryCode(code: String) = code.map { toLetter[it] ?: it }.joinToString("")
}
