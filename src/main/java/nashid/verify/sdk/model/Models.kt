/*
 * Plain data classes for the verification payload and the server's replies. A DocumentVerification
 * bundles device metadata, a numeric document type, the MRZ fields (Scan), the chip fields (NFC)
 * and the liveness outcome under MainData, plus the keys of the uploaded files. The tests read the
 * stored JSON by these exact property names, so renaming a property changes the payload.
 * ApiResponse and its subclasses, which add nothing, give every call the same message-and-data
 * shape, and ResponseData holds whichever fields that call returned.
 */
package nashid.verify.sdk.model

/**
 * The document types that AppConfig.documentType names.
 */
object DocumentType {
    /**
     * Each value is the text of its own constant name. With UNITED_ARAB_EMIRATES the required
     * artifacts include backside_image, and with INTERNATIONAL_PASSPORT they don't.
     */
    const val INTERNATIONAL_PASSPORT = "INTERNATIONAL_PASSPORT"
    const val OMAN = "OMAN"
    const val KUWAIT = "KUWAIT"
    const val UNITED_ARAB_EMIRATES = "UNITED_ARAB_EMIRATES"
    const val BAHRAIN = "BAHRAIN"
    const val QATAR = "QATAR"
    const val SAUDI = "SAUDI"
}

/**
 * These are the coordinates handed to MetaDataBuilder: 25.2 and 55.3 come back as
 * metaData.location.lat and lng.
 */
data class Location(val lat: Double, val lng: Double)

/**
 * timestamp is text in the form yyyy-MM-dd HH:mm:ss. os is "Android", and gender is spelled out,
 * so an MRZ sex M is sent as "Male".
 */
data class MetaDataModel(
    val timestamp: String,
    val location: Location,
    val transactionUid: String,
    val refId: String,
    val os: String,
    val osVersion: String,
    val deviceId: String,
    val appName: String?,
    val deviceModel: String,
    val gender: String,
    val sdkVersion: String,
)

/**
 * Every field defaults to an empty string, so a field the MRZ never fills, such as countryOfBirth,
 * is sent as "" and not null. names keeps the MRZ double space, as in "DOE  JANE".
 */
data class Scan(
    val scanLog: String = "",
    val documentNumber: String = "",
    val names: String = "",
    val issuingState: String = "",
    val nationality: String = "",
    val surname: String = "",
    val dateOfBirth: String = "",
    val countryOfBirth: String = "",
    val sex: String = "",
)

/**
 * The chip's data. A type-2 document fills it by position, so the parameters keep this order.
 */
data class NFC(
    val imageType: String? = "",
    val custodyInfo: String? = "",
    val securityInfo: String? = "",
    val biometricType: String? = "",
    val issuingAuthority: String? = "",
    val chipAuthInfo: String? = "",
    val activeAuthInfo: String? = "",
    val biometricTemplate: String? = "",
    val dateOfIssue: String? = "",
    val issueDate: String? = "",
    val documentCode: String? = "",
    val issuingState: String? = "",
    val mrzLast: String? = "",
    val gender: String? = "",
    val optionalData: String? = "",
    val otherNames: String? = "",
    val endorsementsAndObservations: String? = "",
    val taxOrExitRequirements: String? = "",
    val personalizationTime: String? = "",
    val documentNumber: String? = "",
    val personalizationDeviceSerial: String? = "",
    val documentType: String? = "",
    val expiryDate: String? = "",
    val dateOfBirth: String? = "",
    val nationality: String? = "",
    val sessionId: String? = "",
    val fullName: String? = "",
    val placeOfBirth: String? = "",
    val permanentAddress: String? = "",
    val profession: String? = "",
    val title: String? = "",
    val personalSummary: String? = "",
    val otherValidTDNumbers: String? = "",
    val telephone: String? = "",
    val fullNameOfHolder: String? = "",
    val mrzFirst: String? = "",
    val personalNumber: String? = "",
)

/**
 * faceMatchScore is text: a session score of 87.5 is sent as "87.5".
 */
data class Liveness(
    val faceMatch: Boolean = false,
    val activeLiveness: Boolean = false,
    val faceMatchScore: String = "",
)

/**
 * Each field holds the key the server returned for an upload, not image data. front and back carry
 * the keys stored for the front and back side uploads.
 */
data class Artifacts(
    val front: String,
    val back: String,
    val face_image: String,
    val selfie: String,
    val proof_of_address: String,
    val signature: String,
)

data class MainData(val scan: Scan, val nfc: NFC, val liveness: Liveness)

/**
 * documentType is the number given to VerificationLambda, 1 or 2 in the tests, and not one of the
 * DocumentType strings.
 */
data class DocumentVerification(
    val metaData: MetaDataModel,
    val documentType: Int,
    val data: MainData,
    val artifacts: Artifacts,
    val status: Int,
)

/**
 * What an upload posts on ScanDocumentViewModel.resultLiveData.
 */
sealed class ScanDocumentResult {
    // fileKey ends up in the session's artifactUrls under artifactType, one entry per type.
    data class FileKeyResult(val fileKey: String, val artifactType: String) : ScanDocumentResult()

    // For example, a blank session id yields "Missing Authorization or DocId header".
    data class Error(val message: String) : ScanDocumentResult()
}

/**
 * The server's answer: a message, and what the call gave back.
 */
open class ApiResponse(val message: String? = null, val data: ResponseData? = null)

/**
 * Every field is nullable and defaults to null, so a reply sets only what its call returns. Login
 * and refresh fill the tokens and accessTokenExpireAt.
 */
class ResponseData(
    val fileKey: String? = null,
    val verificationId: String? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val accessTokenExpireAt: Long? = null,
    /** The verification that a scan request's id names, as the server stored it. */
    val verification: DocumentVerification? = null,
)

class UploadFileResponse : ApiResponse()

class VerificationResponse : ApiResponse()

/**
 * startVerification posts this on success, with data.verification holding the record the server
 * stored.
 */
class ScanData : ApiResponse()
