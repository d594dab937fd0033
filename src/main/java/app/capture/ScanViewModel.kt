/*
 * Connects the liveness outcome, artifact uploads and scan-result observation for the capture
 * flow. A liveness result is written into the shared LivenessState and decides whether the NFC
 * liveness step is skipped. Captured bitmaps are saved to a file and sent through
 * ScanDocumentViewModel as multipart uploads. The result observer is attached during construction
 * and removed in onCleared, so it is active for as long as the view model exists.
 */
package app.capture

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import app.session.AppConfig
import app.session.AppContainer
import app.session.ArtifactType
import mrz.scan.NfcDataReader
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class ScanViewModel (
    val livenessState: LivenessState,
    val nfcDataReader: NfcDataReader,
    val context: Application,
    val scanDocumentViewModel: ScanDocumentViewModel
) : ViewModel(){

    fun handleLivenessResult(isLive: Boolean) {
        livenessState.livenessResult.value = isLive

        // A failed check returns before livenessStarted is touched, so the rest of the flow does
        // not see liveness as started.
        if (!isLive) {
            livenessState.livenessResult.value  = false
            return
        }

        livenessState.livenessStarted.value = true

        // Once the session is finished, the NFC liveness step is skipped whatever the
        // configuration says.
        if (AppContainer.session.isFinished()) {
            nfcDataReader.skipNfcLiveness()
            return
        }

        val shouldReadNfc =
            AppConfig.isLivenessEnabled || AppConfig.isFaceMatchEnabled

        // VerificationLambda reads this skipNfc value as confirmed liveness, so it must only be
        // set after a passing check.
        if (shouldReadNfc) {
            livenessState.skipNfc.value = true
        }else{
            nfcDataReader.skipNfcLiveness()
        }
    }

    fun uploadArtifact(bitmap: Bitmap?, artifactType: ArtifactType) {

        // The bitmap must not be null, because the !! throws; AppConfig.sessionId must also be set
        // before this call.
        val savedFile = AppContainer.saveBitmapToFile(bitmap!!, context)

        val multipartFile = savedFile?.let {
            val reqFile = it.asRequestBody(
                "multipart/form-data".toMediaTypeOrNull()
            )
            MultipartBody.Part.createFormData("file", it.name, reqFile)
        }

        // When the file could not be saved, nothing is uploaded and the caller is not told.
        if (multipartFile != null) {
            scanDocumentViewModel.uploadArtifact(
                token = AppConfig.sessionId!!,
                appKey = AppConfig.documentTypeId,
                filePart = multipartFile,
                artifactType = artifactType.value
            )
        }
    }

    override fun onCleared() {
        super.onCleared()
        livenessState.reset()
        scanDocumentViewModel.resultLiveData.removeObserver(resultObserver)
    }

    private val resultObserver = ResultObserver(ScanResultHandler(this))

    fun observeScanResults() {
        scanDocumentViewModel.resultLiveData.observeForever(resultObserver)
    }

    /**
     * This block must stay below the resultObserver declaration, because Kotlin runs initializers
     * in source order and would otherwise register a null observer.
     */
    init {
        observeScanResults()
    }

}
