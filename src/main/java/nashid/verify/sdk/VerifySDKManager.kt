/*
 * Passes a built verification to the submitter assigned to the one instance from getInstance, in a
 * main-dispatcher coroutine, so the caller returns without waiting for the server.
 */
package nashid.verify.sdk

import app.capture.VerificationSubmitter
import app.session.AppConfig
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import nashid.verify.sdk.model.DocumentVerification

/**
 * The library's entry singleton. A verification goes out through the submitter that
 * VerificationLambda hands it, with the session id and document type id that uploads send.
 */
class VerifySDKManager private constructor() {
    lateinit var submitter: VerificationSubmitter
    private val scope = MainScope()

    fun submitVerification(verification: DocumentVerification) {
        // Reading submitter before the launch makes an unset submitter throw at the caller, and
        // keeps this target even if submitter is reassigned before the coroutine runs.
        val target = submitter
        scope.launch {
            // sessionId is read when the coroutine runs and must be set by then, or !! throws
            // inside the coroutine.
            target.submitVerification(AppConfig.sessionId!!, AppConfig.documentTypeId, verification)
        }
    }

    companion object {
        private val instance = VerifySDKManager()

        @JvmStatic fun getInstance() = instance
    }
}
