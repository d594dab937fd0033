/*
 * Declares the verification server's endpoints for Retrofit: artifact upload, verification submit
 * and fetch, login, and token refresh. The three document calls take the auth and doc-id headers,
 * while the auth calls send only a JSON body. Each returns a Retrofit Response, so a non-2xx
 * status comes back as a response to inspect rather than as an exception.
 */
package app.network

import app.request.LoginRequest
import app.request.RefreshTokenRequest
import nashid.verify.sdk.model.ApiResponse
import nashid.verify.sdk.model.DocumentVerification
import nashid.verify.sdk.model.ScanData
import nashid.verify.sdk.model.UploadFileResponse
import nashid.verify.sdk.model.VerificationResponse
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * The verification server's calls.
 */
interface ApiService {
    @Multipart
    @POST("artifacts")
    suspend fun uploadFile(
        @Header("Authorization") auth: String,
        @Header("DocId") docId: String,
        @Part file: MultipartBody.Part,
    ): Response<UploadFileResponse>

    @POST("verifications")
    suspend fun verifyDocument(
        @Header("Authorization") auth: String,
        @Header("DocId") docId: String,
        @Body body: DocumentVerification,
    ): Response<VerificationResponse>

    /**
     * The id fills the {id} segment, and Retrofit URL-encodes it.
     */
    @GET("verifications/{id}")
    suspend fun scanDocument(
        @Header("Authorization") auth: String,
        @Header("DocId") docId: String,
        @Path("id") id: String,
    ): Response<ScanData>

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<ApiResponse>

    @POST("auth/refresh")
    suspend fun refreshToken(@Body request: RefreshTokenRequest): Response<ApiResponse>
}
