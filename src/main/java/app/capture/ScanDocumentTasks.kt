/*
 * Runs ScanDocumentViewModel's server calls and reports every outcome on its single
 * resultLiveData. Observers tell the outcomes apart by the type of the posted value: FileKeyResult
 * or Error, a String id, scan data, ErrorResult, a Set, or an Exception. The suspend tasks switch
 * to Dispatchers.Main before posting, and the notify functions assign directly, so they must be
 * called on the main thread.
 */
package app.capture

import app.session.ErrorResult
import app.session.SuccessResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import nashid.verify.sdk.model.ScanDocumentResult
import okhttp3.MultipartBody

// ScanDocumentViewModel's work, posted on its resultLiveData on the main thread.

/** Uploads one artifact: its file key, or the server's error, is posted. */
suspend fun uploadArtifactTask(
    viewModel: ScanDocumentViewModel,
    token: String,
    appKey: String,
    filePart: MultipartBody.Part,
    artifactType: String,
) {
    val result = when (val upload = viewModel.scanDocumentRepository.uploadFile(token, appKey, filePart)) {
        is SuccessResult -> {
            // The type is recorded before the post, so an observer reacting to the post already
            // finds it in uploadedArtifacts.
            ScanDocumentViewModel.uploadedArtifacts.add(artifactType)
            // A success without a file key still posts a FileKeyResult, carrying an empty key.
            ScanDocumentResult.FileKeyResult(upload.data.data?.fileKey.orEmpty(), artifactType)
        }
        is ErrorResult -> ScanDocumentResult.Error(upload.message.orEmpty())
    }
    withContext(Dispatchers.Main) { viewModel.resultLiveData.value = result }
}

/**
 * Asks for a verification's scan result, again while the server answers an error: the scan data
 * or the last error is posted.
 */
suspend fun startVerificationTask(
    viewModel: ScanDocumentViewModel,
    token: String,
    appKey: String,
    verificationId: String,
) {
    var result = viewModel.scanDocumentRepository.scanDocument(token, appKey, verificationId)
    var retries = 0
    // Makes at most maxRetries repeat calls, each after retryDelayMillis: with maxRetries 3, a
    // server that keeps failing is asked 4 times and the fourth error is posted.
    while (result is ErrorResult && retries < viewModel.maxRetries) {
        delay(viewModel.retryDelayMillis)
        result = viewModel.scanDocumentRepository.scanDocument(token, appKey, verificationId)
        retries++
    }
    // A success posts its data object rather than the SuccessResult wrapper, while an error posts
    // the ErrorResult itself.
    val answer = if (result is SuccessResult) result.data else result
    withContext(Dispatchers.Main) { viewModel.resultLiveData.value = answer }
}

/** Posts the artifacts still required after a reset. */
fun notifyArtifactsReset(viewModel: ScanDocumentViewModel) {
    // toSet builds a new set, so later changes to requiredArtifacts don't change what was posted.
    viewModel.resultLiveData.value = ScanDocumentViewModel.requiredArtifacts.toSet()
}

/** Posts the new verification's id. */
fun notifySuccess(viewModel: ScanDocumentViewModel, result: SuccessResult, verificationId: String) {
    viewModel.resultLiveData.value = verificationId
}

/** Posts the server's answer that named no verification id. */
fun notifyMissingId(viewModel: ScanDocumentViewModel, result: SuccessResult) {
    viewModel.resultLiveData.value = result
}

fun notifyError(viewModel: ScanDocumentViewModel, result: ErrorResult) {
    viewModel.resultLiveData.value = result
}

fun notifyException(viewModel: ScanDocumentViewModel, e: Exception) {
    viewModel.resultLiveData.value = e
}
