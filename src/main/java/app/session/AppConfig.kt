/*
 * Holds process-wide settings that the host app assigns before a verification: the server address,
 * the context, the values sent with each request, the document type and the feature switches.
 * AppServices.init reads baseUrl and appContext, so both must be set first, since reading an unset
 * lateinit throws. The baseUrl must end in "/" because Retrofit's builder rejects it otherwise.
 */
package app.session

import android.content.Context
import app.capture.LivenessState
import nashid.verify.sdk.model.DocumentType

/**
 * The library's settings. The host app sets them before a verification starts.
 */
object AppConfig {
    const val sdkVersion = "1.0.0"

    /** The verification server's base URL, ending in "/". */
    lateinit var baseUrl: String

    /** The host app's context: the server client's strings and the app's package info. */
    lateinit var appContext: Context

    /** Sent as the auth header of every upload, verification and scan request. */
    var sessionId: String? = null

    /** Sent as the doc-id header of every upload, verification and scan request. */
    var documentTypeId: String = ""
    var accessToken: String? = null

    /** One of the DocumentType names. */
    @JvmField var documentType: String = DocumentType.INTERNATIONAL_PASSPORT
    @JvmField var isNfcEnabled = false
    @JvmField var isLivenessEnabled = false
    @JvmField var isFaceMatchEnabled = false
    @JvmField var docEnabled = false
    var isActiveLivenessEnabled = false
    var isMrzScanEnabled = false
    var isOcrScanEnabled = false

    var isFrontRequired = false
    var isBackRequired = false
    var isLivenessRequired = false
    var isNfcRequired = false
    var isFaceNfcRequired = false
    var isSelfieRequired = false

    /** The last liveness check's result, as ScanViewModel.handleLivenessResult stored it. */
    val livenessResult: Boolean? get() = LivenessState.livenessResult.value
}
