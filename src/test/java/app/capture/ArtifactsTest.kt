/*
 * Robolectric tests of artifact uploads and of the required-artifact list that
 * ScanDocumentViewModel keeps, run against a local VerificationServerStub. Each test begins with
 * newSession, which clears the shared session and the AppConfig flags. It then builds a
 * ScanDocumentViewModel on Dispatchers.IO and a ScanViewModel that passes uploads on to it.
 * Results are read from the shared session, from resultLiveData, or from the last log line under
 * the ScanDocumentViewModel tag. Uploads finish on other threads, so the assertions wait with
 * awaitMain.
 */
package app.capture

import android.graphics.Color
import app.session.AppConfig
import app.session.AppContainer
import app.session.AppServices
import app.session.ArtifactType
import app.session.ErrorResult
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import mrz.scan.NfcDataReader
import nashid.verify.sdk.model.DocumentType
import nashid.verify.sdk.model.ScanData
import nashid.verify.sdk.model.ScanDocumentResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import stubs.VerificationServerStub
import testsupport.awaitMain
import testsupport.bitmap
import testsupport.newSession

@RunWith(RobolectricTestRunner::class)
class ArtifactsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The stub accepts only these credentials, and it is closed after each test, so every test
     * gets its own server.
     */
    private val stub = VerificationServerStub("user", "secret")
    private lateinit var documents: ScanDocumentViewModel
    private lateinit var scan: ScanViewModel

    @Before
    fun start() {
        newSession(stub)
        documents = ScanDocumentViewModel(AppServices.getInstance().repository, app, Dispatchers.IO)
        scan = ScanViewModel(LivenessState, NfcDataReader(LivenessState, app), app, documents)
    }

    @After
    fun stop() = stub.close()

    /**
     * Log messages are compared word for word, so rewording them in ScanDocumentViewModel breaks
     * these tests.
     */
    private fun lastLog() = ShadowLog.getLogsForTag("ScanDocumentViewModel").last().msg

    @Test
    fun uploadsStoreEachFileKeyUnderItsType() {
        scan.uploadArtifact(bitmap(Color.RED), ArtifactType.FRONTSIDE_IMAGE)
        scan.uploadArtifact(bitmap(Color.BLUE), ArtifactType.BACK_SIDE_IMAGE)

        val keys = AppContainer.session.artifactUrls
        // Both uploads complete in the background. Waiting for two entries keeps the map from
        // being read before both results have landed.
        awaitMain { keys.size == 2 }
        assertNotEquals(keys[ArtifactType.FRONTSIDE_IMAGE], keys[ArtifactType.BACK_SIDE_IMAGE])
        // The session holds exactly the keys the stub issued, so no upload was lost or stored
        // twice.
        assertEquals(stub.files.keys, keys.values.toSet())
    }

    @Test
    fun aRefusedUploadMarksTheScanFailedAndNothingIsRequired() {
        // An empty session id makes the stub refuse the upload with the header error checked
        // below.
        AppConfig.sessionId = ""
        scan.uploadArtifact(bitmap(Color.RED), ArtifactType.FRONTSIDE_IMAGE)

        awaitMain { documents.resultLiveData.value != null }
        assertEquals(ScanDocumentResult.Error("Missing Authorization or DocId header"), documents.resultLiveData.value)
        assertTrue(AppContainer.session.isOcrFailed)
        // The refusal set isOcrFailed, so this update leaves the required list empty.
        documents.updateRequiredArtifacts()
        assertEquals("OCR scan failed, no artifacts required", lastLog())
    }

    @Test
    fun requiredArtifactsFollowTheConfigAndTheDocumentType() {
        AppConfig.isFrontRequired = true
        AppConfig.isLivenessRequired = true
        AppConfig.isNfcRequired = true
        AppConfig.isFaceNfcRequired = true
        AppConfig.isSelfieRequired = true
        AppConfig.documentType = DocumentType.UNITED_ARAB_EMIRATES
        AppContainer.session.isOcrFailed = true
        // backside_image is listed even though newSession left isBackRequired false. The UAE
        // document type is what adds it, and the passport update below drops it.
        documents.resetArtifacts()
        assertEquals(
            "Artifacts reset. Required: [frontside_image, backside_image, ocr_face_image, liveness_image, nfc_face_image, selfie_image], Uploaded: []",
            lastLog(),
        )

        AppConfig.documentType = DocumentType.INTERNATIONAL_PASSPORT
        documents.updateRequiredArtifacts()
        assertEquals("Required artifacts updated: [frontside_image, ocr_face_image, liveness_image, nfc_face_image, selfie_image]", lastLog())
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun startVerificationPostsTheStoredScanOrTheErrorAfterItsRetries() {
        // A StandardTestDispatcher runs nothing until it is advanced. Delays then cost only
        // virtual time, and currentTime can be checked.
        val dispatcher = StandardTestDispatcher()
        val results = ScanDocumentViewModel(AppServices.getInstance().repository, app, dispatcher)
        stub.verifications["verification-1"] = JsonObject().apply { addProperty("status", 1) }

        results.startVerification("session-1", "doc-type-1", "verification-1")
        // advanceUntilIdle runs the queued coroutine, and awaitMain lets its result reach the main
        // looper.
        awaitMain { dispatcher.scheduler.advanceUntilIdle(); results.resultLiveData.value != null }
        assertEquals(1, (results.resultLiveData.value as ScanData).data!!.verification!!.status)

        results.startVerification("session-1", "doc-type-1", "verification-2")
        awaitMain { dispatcher.scheduler.advanceUntilIdle(); results.resultLiveData.value is ErrorResult }
        assertEquals("Unknown verification id verification-2", (results.resultLiveData.value as ErrorResult).message)
        // The unknown id is retried before the error is posted. The virtual clock ends at 10 ×
        // 1500 = 15000 ms, the total delay spent, so changing the retry count or interval changes
        // this number.
        assertEquals(10 * 1500L, dispatcher.scheduler.currentTime)
    }
}
