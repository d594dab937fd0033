/*
 * Acts as a callback for scan results: file-key results are stored in AppContainer under their
 * artifact type, errors tell the owner's NFC reader the scan failed, and other results are
 * ignored.
 */
package app.capture

import app.session.AppContainer
import nashid.verify.sdk.model.ScanDocumentResult

class ScanResultHandler(
    private val owner: ScanViewModel,
) : (ScanDocumentResult) -> Unit {
    override fun invoke(result: ScanDocumentResult) {
        if (result is ScanDocumentResult.FileKeyResult) {
            AppContainer.getInstance().storeFileKey(
                result.fileKey, result.artifactType,
            )
        }

        if (result is ScanDocumentResult.Error) {
            owner.nfcDataReader.onScanFailed()
        }
    }
}
