/*
 * A single-method interface that a camera screen calls once a photo is taken; the bitmap parameter
 * is nullable, so implementations must handle null.
 */
package app.capture

import android.graphics.Bitmap

/** What a camera screen calls with the captured bitmap. */
fun interface CaptureCallback {
    fun onCapture(bitmap: Bitmap?)
}
