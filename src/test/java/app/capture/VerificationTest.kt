/*
 * End-to-end tests of building and submitting a DocumentVerification. start switches on MRZ, NFC,
 * liveness and face match for a UAE document and records every value that ScanDocumentViewModel
 * posts. submit builds metadata through MetaDataBuilder with fixed coordinates and ids and hands
 * it to VerificationLambda. It waits for either a posted verification id (a String) or an
 * ErrorResult, then returns the JSON the stub stored under that id. The tests read that JSON by
 * dotted path, tracing how MRZ text, chip data groups, uploads and liveness results reach the
 * payload.
 */
package app.capture

import android.graphics.Color
import android.os.Build
import app.session.AppConfig
import app.session.AppContainer
import app.session.AppServices
import app.session.ArtifactType
import app.session.DocumentInfo
import app.session.ErrorResult
import app.session.PersonalDataCache
import app.session.SessionData
import com.google.gson.JsonObject
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import mrz.scan.IdCardRepository
import mrz.scan.MetaDataBuilder
import mrz.scan.NfcDataReader
import nashid.verify.sdk.model.DocumentType
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.VerificationServerStub
import testsupport.UAE_1
import testsupport.UAE_2
import testsupport.UAE_3
import testsupport.awaitMain
import testsupport.bitmap
import testsupport.newSession

@RunWith(RobolectricTestRunner::class)
class VerificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stub = VerificationServerStub("user", "secret")
    private val posted = mutableListOf<Any>()
    private lateinit var documents: ScanDocumentViewModel
    private lateinit var reader: NfcDataReader
    private lateinit var scan: ScanViewModel

    @Before
    fun start() {
        newSession(stub)
        AppConfig.documentType = DocumentType.UNITED_ARAB_EMIRATES
        AppConfig.isMrzScanEnabled = true
        AppConfig.isNfcEnabled = true
        AppConfig.isLivenessEnabled = true
        AppConfig.isFaceMatchEnabled = true
        documents = ScanDocumentViewModel(AppServices.getInstance().repository, app, Dispatchers.IO)
        reader = NfcDataReader(LivenessState, app)
        scan = ScanViewModel(LivenessState, reader, app, documents)
        // observeForever needs no lifecycle owner. posted keeps every value in order, including
        // earlier ones, so a test that submits twice clears it in between.
        documents.resultLiveData.observeForever { posted += it }
    }

    @After
    fun stop() = stub.close()

    private fun submit(documentType: Int): JsonObject? {
        val flag = Ref.BooleanRef().apply { element = true }
        // The ids "tx-1" and "ref-1" come back as metaData.transactionUid and refId.
        MetaDataBuilder(25.2, 55.3, reader, VerificationLambda(scan, documentType, flag, documents))("tx-1", "ref-1")
        // Waiting stops at the first String or ErrorResult. Other posted values, such as upload
        // results, don't end the wait.
        awaitMain { posted.any { it is String || it is ErrorResult } }
        // If no id or more than one id was posted, singleOrNull gives null and submit returns
        // null.
        return posted.filterIsInstance<String>().singleOrNull()?.let { stub.verifications[it] }
    }

    /**
     * Follows one key per dot and reads the last element as text, so numbers and booleans come
     * back as strings such as "25.2" and "true".
     */
    private fun JsonObject.at(path: String): String =
        path.split('.').fold(this as com.google.gson.JsonElement) { json, key -> json.asJsonObject.get(key) }.asString

    @Test
    fun aScannedUploadedDocumentIsSubmittedAndItsIdComesBack() {
        // Scanning the three rows stores the document number, names and dates that buildScan later
        // reads from the session.
        IdCardRepository(CameraXState(), DocumentInfo.provider.current()).processScannedText(arrayOf(UAE_1, UAE_2, UAE_3))
        scan.uploadArtifact(bitmap(Color.RED), ArtifactType.FRONTSIDE_IMAGE)
        scan.uploadArtifact(bitmap(Color.BLUE), ArtifactType.BACK_SIDE_IMAGE)
        awaitMain { AppContainer.session.artifactUrls.size == 2 }
        // The keys are copied because the session map is emptied after the submission, as the last
        // line checks.
        val keys = HashMap(AppContainer.session.artifactUrls)
        val mrz = MRZInfo.createTD1MRZInfo("ID", "ARE", "123456789", "", "900101", Gender.MALE, "300101", "ARE", "", "DOE", "JANE")
        // Group 1 holds the chip's MRZ. Stored under key 1, it becomes nfc.fullName "DOE JANE" and
        // nfc.dateOfBirth "01/01/1990", with 900101 turned from yyMMdd into dd/MM/yyyy.
        AppContainer.session.dataGroups[1] = DG1File(mrz).encoded
        AppContainer.session.faceMatchScore = 87.5
        // Reported before submit. The payload's liveness.faceMatch reads "true", and the score
        // 87.5 set above appears as "87.5".
        scan.handleLivenessResult(true)

        val sent = submit(1)!!

        // Only the shape is checked, because the value is the current time.
        assertTrue(sent.at("metaData.timestamp").matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertEquals(
            listOf("25.2", "55.3", "tx-1", "ref-1", "Android", Build.MODEL, "Male", AppConfig.sdkVersion),
            listOf("location.lat", "location.lng", "transactionUid", "refId", "os", "deviceModel", "gender", "sdkVersion")
                .map { sent.at("metaData.$it") },
        )
        // scan.names keeps the MRZ double space, "DOE  JANE", while nfc.fullName from the chip has
        // a single space.
        assertEquals(
            listOf("123456789", "DOE  JANE", "DOE", "DOE JANE", "01/01/1990", "true", "87.5"),
            listOf("scan.documentNumber", "scan.names", "scan.surname", "nfc.fullName", "nfc.dateOfBirth", "liveness.faceMatch", "liveness.faceMatchScore")
                .map { sent.at("data.$it") },
        )
        assertEquals(keys[ArtifactType.FRONTSIDE_IMAGE], sent.at("artifacts.front"))
        assertEquals(keys[ArtifactType.BACK_SIDE_IMAGE], sent.at("artifacts.back"))
        assertEquals("1", sent.at("status"))
        // After a successful submission the session's artifact keys are cleared.
        awaitMain { AppContainer.session.artifactUrls.isEmpty() }
    }

    @Test
    fun aTypeTwoNfcComesFromThePersonalDataCacheAndARefusalIsPosted() {
        // Type 2 fills NFC from PersonalDataCache.current rather than from session data groups,
        // and each expected value traces to a field set here. For example, setBirthDate("900101")
        // stays "900101", without the dd/MM/yyyy form the chip path produces.
        PersonalDataCache.current = PersonalDataCache(
            SessionData().apply {
                setDocumentId("P1234567"); setName("JANE DOE"); setNationality("OMN")
                setBirthDate("900101"); setExpiryDate("300101"); setSessionId("session-7")
            },
            DG11File("JANE DOE", null, "42", null as Date?, listOf("MUSCAT"), null, null, null, null, null, null, null, null),
            PersonalDataCache.MrzData("FIRST LINE", "LAST LINE"),
            DocumentInfo().apply { displayName = "Passport" },
        )
        AppContainer.session.updateMrzLine1(UAE_1)
        AppContainer.session.updateMrzLine2(UAE_2)
        scan.handleLivenessResult(true)

        val nfc = submit(2)!!.getAsJsonObject("data").getAsJsonObject("nfc")
        assertEquals(
            listOf("P1234567", "300101", "900101", "OMN", "session-7", "JANE DOE", "MUSCAT", "Passport", "FIRST LINE", "LAST LINE", "42"),
            listOf(
                "documentNumber", "expiryDate", "dateOfBirth", "nationality", "sessionId", "fullName", "placeOfBirth",
                "documentType", "mrzFirst", "mrzLast", "personalNumber",
            ).map { nfc.get(it).asString },
        )

        posted.clear()
        // A session id of one space is refused like an empty one. The refusal is posted as an
        // ErrorResult, no id is posted, and submit returns null.
        AppConfig.sessionId = " "
        submit(2)
        assertEquals("Missing Authorization or DocId header", posted.filterIsInstance<ErrorResult>().single().message)
    }

    @Test
    fun livenessResultsFailStartOrSkip() {
        scan.handleLivenessResult(false)
        // A failed result leaves both the result and the started flag false.
        assertEquals(listOf(false, false), listOf(LivenessState.livenessResult.value, LivenessState.livenessStarted.value))

        AppContainer.session.finished = true
        // With the session marked finished, a passed result sets skipNfcLiveNessLiveData true and
        // leaves skipNfc unset, that is null.
        scan.handleLivenessResult(true)
        assertEquals(listOf(true, true, null), listOf(LivenessState.livenessStarted.value, LivenessState.skipNfcLiveNessLiveData.value, LivenessState.skipNfc.value))
    }
}
