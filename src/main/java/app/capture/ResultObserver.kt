/*
 * Filters the mixed values posted on resultLiveData, which also carries ids, sets, errors and
 * exceptions, so the handler only ever sees ScanDocumentResult values.
 */
package app.capture

import androidx.lifecycle.Observer
import nashid.verify.sdk.model.ScanDocumentResult

/** Hands each ScanDocumentResult posted on resultLiveData to the handler, and skips other values. */
class ResultObserver(private val handler: (ScanDocumentResult) -> Unit) : Observer<Any> {
    override fun onChanged(value: Any) {
        if (value is ScanDocumentResult) handler(value)
    }
}
