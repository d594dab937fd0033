/*
 * Tracks which verification artifacts are still required, uploads captured images, and submits the
 * final document verification. Required and uploaded artifact names live in companion-level
 * synchronized sets, so every instance shares them. Upload and start work is launched on the
 * injected dispatcher, and outcomes are reported to the UI through notify helpers on the main
 * thread. A successful submission with an id resets the shared state, which recomputes the
 * required set from AppConfig and AppContainer flags.
 */
package app.capture

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.session.AppConfig
import app.session.AppContainer
import app.session.ArtifactType
import app.session.ErrorResult
import app.session.LoggerFactory
import app.session.SuccessResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mrz.scan.VerificationRepository
import nashid.verify.sdk.model.DocumentType
import nashid.verify.sdk.model.DocumentVerification
import okhttp3.MultipartBody
import java.util.Collections

class ScanDocumentViewModel(
    internal val scanDocumentRepository: VerificationRepository,
    private val context: Application,
    private val dispatcher: CoroutineDispatcher,
) : ViewModel(), VerificationSubmitter {
        /**
         * These keep the most recent front-side and OCR face parts passed to uploadArtifact, and
         * they are replaced on each new upload of that type.
         */
        var frontsidePart: MultipartBody.Part? = null
        var faceImagePart: MultipartBody.Part? = null

        private val logger = LoggerFactory.getLogger("ScanDocumentViewModel")
    val resultLiveData = MutableLiveData<Any>()
    private var submitting = false

    internal val maxRetries = 10
    internal val retryDelayMillis = 1500L

    /**
     * Because requiredArtifacts is shared, creating any instance clears and rebuilds it for all
     * instances.
     */
    init {
        updateRequiredArtifacts()
    }

    /**
     * Builds the set from the current flags. For example, a passport with front required and
     * liveness required but not done gives FRONTSIDE_IMAGE, OCR_FACE_IMAGE and LIVENESS_IMAGE.
     */
    fun updateRequiredArtifacts() {
        // The synchronized wrapper locks on itself, so holding it here makes the clear-and-rebuild
        // look atomic to other calls on the set.
        synchronized(requiredArtifacts) {
            requiredArtifacts.clear()

            // A failed OCR scan leaves the set empty.
            if (AppContainer.getInstance().isOcrFailed) {
                logger.log("OCR scan failed, no artifacts required")
                return
            }

            // Front and back side
            if (AppConfig.isFrontRequired || AppConfig.isBackRequired) {
                requiredArtifacts.add(ArtifactType.FRONTSIDE_IMAGE.value)
                // Passports have no back side, so only other document types require it.
                if (AppConfig.documentType != DocumentType.INTERNATIONAL_PASSPORT) {
                    requiredArtifacts.add(ArtifactType.BACK_SIDE_IMAGE.value)
                }
                requiredArtifacts.add(ArtifactType.OCR_FACE_IMAGE.value)
            }

            // Liveness
            if (AppConfig.isLivenessRequired &&
                AppConfig.livenessResult != true &&
                !AppContainer.getInstance().isFaceScanned
            ) {
                requiredArtifacts.add(ArtifactType.LIVENESS_IMAGE.value)
            }

            // NFC & Selfie
            if (!AppContainer.getInstance().isDocumentScanned &&
                AppConfig.isNfcRequired
            ) {
                if (AppConfig.isFaceNfcRequired) {
                    requiredArtifacts.add(ArtifactType.NFC_FACE_IMAGE.value)
                }
                if (AppConfig.isSelfieRequired) {
                    requiredArtifacts.add(ArtifactType.SELFIE_IMAGE.value)
                }
            }
        }

        logger.log("Required artifacts updated: $requiredArtifacts")
    }

    fun uploadArtifact(
        token: String,
        appKey: String,
        filePart: MultipartBody.Part,
        artifactType: String,
    ) {
        // The back-side part is not retained, and unknown types only go to the upload task.
        when (artifactType) {
            ArtifactType.FRONTSIDE_IMAGE.value -> frontsidePart = filePart
            ArtifactType.BACK_SIDE_IMAGE.value -> {}
            ArtifactType.OCR_FACE_IMAGE.value -> faceImagePart = filePart
        }

        viewModelScope.launch(dispatcher) {
            uploadArtifactTask(
                this@ScanDocumentViewModel,
                token,
                appKey,
                filePart,
                artifactType,
            )
        }
    }

    /**
     * Order matters here: the container is reset before updateRequiredArtifacts, because the
     * rebuild reads the container's scan flags.
     */
    fun resetArtifacts() {
        synchronized(uploadedArtifacts) {
            uploadedArtifacts.clear()
            logger.log("Cleared uploaded artifacts")
        }

        AppContainer.getInstance().reset()
        updateRequiredArtifacts()

        // The notification is launched, not awaited, so the log line below can run before
        // listeners hear of the reset.
        viewModelScope.launch(Dispatchers.Main) {
            notifyArtifactsReset(this@ScanDocumentViewModel)
        }

        logger.log("Artifacts reset. Required: $requiredArtifacts, Uploaded: $uploadedArtifacts")
    }

    fun startVerification(
        token: String,
        appKey: String,
        verificationId: String,
    ) {
        viewModelScope.launch(dispatcher) {
            startVerificationTask(
                this@ScanDocumentViewModel,
                token,
                appKey,
                verificationId,
            )
        }
    }

    fun logState() {
        logger.log("Current state - Required: $requiredArtifacts, Uploaded: $uploadedArtifacts")
    }

    /**
     * This maps the repository result to a main-thread notification. Success with an id notifies
     * and then resets, success without an id reports a missing id, an error result reports the
     * error, and any thrown exception reports the exception.
     */
    override suspend fun submitVerification(
        token: String,
        appKey: String,
        verification: DocumentVerification,
    ) {
        try {
            when (
                val result =
                    scanDocumentRepository.verifyDocument(
                        token,
                        appKey,
                        verification,
                    )
            ) {
                is SuccessResult -> {
                    val verificationId = result.data?.data?.verificationId

                    verificationId?.let {
                        logger.log("SubmitVerification successful for $it: ${result.data?.message}")
                        withContext(Dispatchers.Main) {
                            notifySuccess(
                                this@ScanDocumentViewModel,
                                result,
                                verificationId,
                            )
                        }
                        // The reset starts 100 ms after the success notification returns.
                        delay(100)
                        resetArtifacts()
                    } ?: withContext(Dispatchers.Main) {
                        notifyMissingId(this@ScanDocumentViewModel, result)
                    }
                }

                is ErrorResult -> withContext(Dispatchers.Main) {
                    notifyError(this@ScanDocumentViewModel, result)
                }
            }
        } catch (e: Exception) {
            logger.log("SubmitVerification failed with exception: ${e.message}")
            withContext(Dispatchers.Main) {
                notifyException(this@ScanDocumentViewModel, e)
            }
        }
    }

    /**
     * These are shared by all instances and read and written by the top-level task helpers.
     */
    companion object {
        internal val uploadedArtifacts = Collections.synchronizedSet(mutableSetOf<String>())
        internal val requiredArtifacts = Collections.synchronizedSet(mutableSetOf<String>())
    }
}
