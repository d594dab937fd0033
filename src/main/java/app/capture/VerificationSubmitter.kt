/*
 * Lets VerifySDKManager send a verification without knowing the view model; VerifySDKManager
 * passes AppConfig's sessionId and documentTypeId as the token and app key.
 */
package app.capture

import nashid.verify.sdk.model.DocumentVerification

/** What sends a built verification to the server: ScanDocumentViewModel. */
interface VerificationSubmitter {
    suspend fun submitVerification(token: String, appKey: String, verification: DocumentVerification)
}
