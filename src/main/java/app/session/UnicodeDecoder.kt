package app.session

/**
 * Turns the \uXXXX escapes that chip text may carry into the characters they stand for.
 */
object UnicodeDecoder {
    private val escape = Regex("""\\u([0-9a-fA-F]{4})""")

    fun prepare() = this

    fun unescapeUnicode(text: String): String =
        escape.replace(text) { it.groupValues[1].toInt(16).toChar().toString() }
}
