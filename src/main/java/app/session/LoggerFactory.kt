/*
 * Creates a new Logger on each call, and each one writes at debug level to the Android log under
 * its tag.
 */
package app.session

import android.util.Log

/**
 * Hands out loggers that write to the Android log under a tag.
 */
object LoggerFactory {
    fun getLogger(tag: String) = Logger(tag)

    class Logger(private val tag: String) {
        fun log(message: String) {
            Log.d(tag, message)
        }
    }
}
