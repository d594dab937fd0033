/*
 * Stores the file key and artifact type of each file-key scan result in the shared session, and
 * ignores every other kind of scan result.
 */
package app.capture

import app.session.AppContainer
import nashid.verify.sdk.model.ScanDocumentResult

object FileKeyForwarder : (ScanDocumentResult) -> Unit {

    override fun invoke(scanDocumentResult: ScanDocumentResult) {
        if (scanDocumentResult is ScanDocumentResult.FileKeyResult) {
            AppContainer.session.storeFileKey(
                scanDocumentResult.fileKey,
                scanDocumentResult.artifactType
            )
        }
    }
}
