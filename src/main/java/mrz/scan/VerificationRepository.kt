/*
 * Wraps the three verification endpoints of ApiService, running each call on the injected I/O
 * dispatcher and turning the Retrofit response into a ResultState. Each public suspend method
 * makes one call and passes the response to a matching parser. All three parsers apply the same
 * rule. A non-2xx status yields the raw error body, and a 2xx without a body yields a fixed
 * message. Only status 200 with a body yields a SuccessResult.
 */
package mrz.scan

import android.content.Context
import app.network.ApiService
import app.session.ErrorResult
import app.session.ResultState
import app.session.SuccessResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import nashid.verify.sdk.model.ApiResponse
import nashid.verify.sdk.model.DocumentVerification
import nashid.verify.sdk.model.ScanData
import nashid.verify.sdk.model.UploadFileResponse
import nashid.verify.sdk.model.VerificationResponse
import nashid.verify.sdkNew.R
import okhttp3.MultipartBody

/**
 * Repository for handling verification operations
 */
class VerificationRepository(
    val apiService: ApiService,
    private val context: Context,
    val ioDispatcher: CoroutineDispatcher
) {
    
    /**
     * Other 2xx codes count as errors even when a body is present. For example, a 201 whose
     * message is null yields an ErrorResult with the error_unknown string.
     */
    private fun parseUploadResponse(response: retrofit2.Response<UploadFileResponse>): ResultState {
        return if (response.isSuccessful) {
            val apiResponse = response.body()
            if (apiResponse != null) {
                if (response.code() == 200) {
                    SuccessResult(apiResponse)
                } else {
                    val message = apiResponse.message ?: context.getString(R.string.error_unknown)
                    ErrorResult(message)
                }
            } else {
                ErrorResult(context.getString(R.string.error_response_body_null))
            }
        } else {
            // errorBody().string() reads the body stream, so the body can be consumed only once
            // per response.
            val error = response.errorBody()?.string() ?: context.getString(R.string.error_unknown)
            ErrorResult(error)
        }
    }
    
    /**
     * This parser is internal rather than private and typed with out ApiResponse, so it accepts a
     * response of any ApiResponse subtype.
     */
    internal fun parseVerificationResponse(response: retrofit2.Response<out ApiResponse>): ResultState {
        return if (response.isSuccessful) {
            val apiResponse = response.body()
            if (apiResponse != null) {
                if (response.code() == 200) {
                    SuccessResult(apiResponse)
                } else {
                    val message = apiResponse.message ?: context.getString(R.string.error_unknown)
                    ErrorResult(message)
                }
            } else {
                ErrorResult(context.getString(R.string.error_response_body_null))
            }
        } else {
            val error = response.errorBody()?.string() ?: context.getString(R.string.error_unknown)
            ErrorResult(error)
        }
    }
    
    private fun parseScanResponse(response: retrofit2.Response<ScanData>): ResultState {
        return if (response.isSuccessful) {
            val apiResponse = response.body()
            if (apiResponse != null) {
                if (response.code() == 200) {
                    SuccessResult(apiResponse)
                } else {
                    // Unlike the other parsers, this one passes ScanData's message through with no
                    // fallback string.
                    ErrorResult(apiResponse.message)
                }
            } else {
                ErrorResult(context.getString(R.string.error_response_body_null))
            }
        } else {
            val error = response.errorBody()?.string() ?: context.getString(R.string.error_unknown)
            ErrorResult(error)
        }
    }
    
    /**
     * Exceptions thrown by the ApiService call are not caught here and propagate to the caller.
     */
    suspend fun uploadFile(
        authHeader: String,
        docIdHeader: String,
        multipart: MultipartBody.Part
    ): ResultState = withContext(ioDispatcher) {
        // Both the network call and the parsing, including reading the error body, run on
        // ioDispatcher.
        parseUploadResponse(apiService.uploadFile(authHeader, docIdHeader, multipart))
    }
    
    suspend fun verifyDocument(
        authHeader: String,
        docIdHeader: String,
        verificationRequest: DocumentVerification
    ): ResultState = withContext(ioDispatcher) {
        parseVerificationResponse(apiService.verifyDocument(authHeader, docIdHeader, verificationRequest))
    }
    
    suspend fun scanDocument(
        authHeader: String,
        docIdHeader: String,
        byId: String
    ): ResultState = withContext(ioDispatcher) {
        parseScanResponse(apiService.scanDocument(authHeader, docIdHeader, byId))
    }
    
}
