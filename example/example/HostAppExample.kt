/*
 * Drives one verification end to end under Robolectric against the local VerificationServerStub,
 * printing what each step leaves behind. Settings go into AppConfig first, and then AppServices
 * builds the one repository that the auth and document view models share. Each later step waits,
 * through awaitMain, on a LiveData value or session field that an earlier step posts. The session
 * (AppContainer.session), LivenessState and DocumentInfo.provider are process-wide, so every step
 * sees what the earlier ones stored there.
 */
package example

import android.graphics.Color
import app.capture.AuthViewModel
import app.capture.CameraXState
import app.capture.LivenessState
import app.capture.LoginTokenSaver
import app.capture.ScanDocumentViewModel
import app.capture.ScanViewModel
import app.capture.VerificationLambda
import app.request.LoginRequest
import app.session.AppConfig
import app.session.AppContainer
import app.session.AppServices
import app.session.ArtifactType
import app.session.DocumentInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import mrz.scan.IdCardRepository
import mrz.scan.MetaDataBuilder
import mrz.scan.NfcDataReader
import nashid.verify.sdk.model.DocumentType
import nashid.verify.sdk.model.ScanData
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.VerificationServerStub
import testsupport.awaitMain
import testsupport.bitmap

/**
 * A host app's part, under Robolectric, against the server stand-in on 127.0.0.1: configure,
 * log in, read a UAE card, upload its sides, report liveness, submit, and fetch the scan result.
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {
    @Test
    fun run() = VerificationServerStub("host-user", "host-password").use { server ->
        val app = RuntimeEnvironment.getApplication()
        AppConfig.baseUrl = server.baseUrl
        AppConfig.appContext = app
        AppConfig.documentType = DocumentType.UNITED_ARAB_EMIRATES
        AppConfig.documentTypeId = "uae-id-card"
        AppConfig.isMrzScanEnabled = true
        AppConfig.isNfcEnabled = true
        AppConfig.isFaceMatchEnabled = true
        AppConfig.isFrontRequired = true
        // Must follow the settings above, because init reads AppConfig.baseUrl and appContext to
        // build the client; both are lateinit and would throw if still unset.
        AppServices.getInstance().init()
        val repository = AppServices.getInstance().repository

        val auth = AuthViewModel(repository)
        // Login runs in a coroutine, and the wait below ends on any posted state, an error
        // included, not only on a success.
        MainScope().launch { LoginTokenSaver(auth, LoginRequest("host-user", "host-password"))() }
        awaitMain { auth.stateLiveData.value != null }
        println("1. login: access token ${AppConfig.accessToken}, expires at ${auth.accessTokenExpiry.value}")
        // The upload, submit and fetch calls send sessionId as their auth header, so the access
        // token from login is copied into it here.
        AppConfig.sessionId = AppConfig.accessToken

        // The card as the camera and the chip would give it.
        val card = MRZInfo.createTD1MRZInfo("ID", "ARE", "784123456", "", "880315", Gender.FEMALE, "310920", "ARE", "", "HASSAN", "MARYAM")
        val cardState = CameraXState()
        // The reader gets the shared DocumentInfo, the same object that
        // DocumentInfo.provider.current() returns everywhere else.
        val cardReader = IdCardRepository(cardState, DocumentInfo.provider.current())
        cardReader.processFrontText("UNITED ARAB EMIRATES\nRESIDENT IDENTITY CARD")
        println("2. front side: UAE card ${AppContainer.session.isUaeCard()}, back side next ${cardState.scanBackData.value}")
        // The MRZInfo's text is trimmed and split into its lines, each becoming an array element
        // after a header line, as the OCR text of the back side would arrive.
        cardReader.processScannedText(arrayOf("UNITED ARAB EMIRATES") + card.toString().trim().lines())
        val session = AppContainer.session
        println("3. MRZ: ${session.name}, number ${session.documentNumber}, born ${session.dateOfBirth}, expires ${session.expiryDate}, scan ok ${cardState.scanSuccessfulData.value}")
        // Stores the encoded DG1 under key 1, which is where session.dataGroup1() reads it.
        session.dataGroups[1] = DG1File(card).encoded

        val documents = ScanDocumentViewModel(repository, app, Dispatchers.IO)
        val reader = NfcDataReader(LivenessState, app)
        val scan = ScanViewModel(LivenessState, reader, app, documents)
        scan.uploadArtifact(bitmap(Color.LTGRAY), ArtifactType.FRONTSIDE_IMAGE)
        scan.uploadArtifact(bitmap(Color.DKGRAY), ArtifactType.BACK_SIDE_IMAGE)
        // The two uploads use different artifact types and so fill two keys; two uploads of one
        // type would share one key and the count would never reach 2.
        awaitMain { session.artifactUrls.size == 2 }
        println("4. uploads: ${session.artifactUrls}")

        // The score goes into the session before the liveness report and the submit, and step 7
        // prints it back from the stored result.
        session.faceMatchScore = 91.0
        scan.handleLivenessResult(true)
        println("5. liveness: confirmed ${LivenessState.skipNfc.value}")

        val flag = Ref.BooleanRef().apply { element = true }
        MetaDataBuilder(25.2048, 55.2708, reader, VerificationLambda(scan, 1, flag, documents))("tx-1001", "ref-1001")
        // notifySuccess posts the new verification id as a String, so a String here marks the
        // submit's success; other posted values, such as an ErrorResult, leave the wait running.
        awaitMain { documents.resultLiveData.value is String }
        val verificationId = documents.resultLiveData.value as String
        println("6. submitted: verification id $verificationId")

        // sessionId!! relies on step 1 having copied a token into it; a null sessionId throws
        // here.
        documents.startVerification(AppConfig.sessionId!!, AppConfig.documentTypeId, verificationId)
        awaitMain { documents.resultLiveData.value is ScanData }
        // The chain of !! makes a result without data or verification fail here with a
        // NullPointerException.
        val stored = (documents.resultLiveData.value as ScanData).data!!.verification!!
        println("7. scan result: ${stored.data.scan.names}, number ${stored.data.scan.documentNumber}, chip name ${stored.data.nfc.fullName}, face match ${stored.data.liveness.faceMatchScore}")
    }
}
