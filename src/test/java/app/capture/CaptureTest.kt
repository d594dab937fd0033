/*
 * Tests of what CaptureResultHandler does after the camera delivers a photo. It finishes the
 * camera screen, opens the next screen chosen by the NFC and liveness flags with the doc key
 * passed as an extra, and uploads the photo. The file also checks that VerificationViewModel seeds
 * its name and number fields from the session and that reset clears its state. The capture helper
 * builds a new camera activity and VerificationViewModel on each call, so one test can capture
 * several times under different flags.
 */
package app.capture

import android.graphics.Color
import app.session.AppConfig
import app.session.AppContainer
import app.session.AppServices
import app.session.ArtifactType
import kotlinx.coroutines.Dispatchers
import mrz.scan.NfcDataReader
import nashid.verify.sdk.ui.CameraXLiveActivity
import nashid.verify.sdk.ui.LivenessInstructionActivity
import nashid.verify.sdk.ui.NfcActivity
import nashid.verify.sdk.ui.SkipNfcLiveNessActivity
import nashid.verify.sdkNew.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.VerificationServerStub
import testsupport.awaitMain
import testsupport.bitmap
import testsupport.newSession

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stub = VerificationServerStub("user", "secret")
    private lateinit var scan: ScanViewModel

    @Before
    fun start() {
        newSession(stub)
        val documents = ScanDocumentViewModel(AppServices.getInstance().repository, app, Dispatchers.IO)
        scan = ScanViewModel(LivenessState, NfcDataReader(LivenessState, app), app, documents)
    }

    @After
    fun stop() = stub.close()

    /** Captures [photo] on a new camera screen, which must finish: the screen opened next, and its doc key extra. */
    private fun capture(photo: android.graphics.Bitmap?): Pair<String, String?> {
        val camera = Robolectric.buildActivity(CameraXLiveActivity::class.java).setup().get()
        val screen = VerificationViewModel()
        screen.setDocKey("key-1")
        // The doc key becomes readable only after the main looper runs, so the looper is idled
        // before the handler reads it.
        ShadowLooper.idleMainLooper()
        CaptureResultHandler(CaptureContext(camera, screen, scan), camera).onCapture(photo)
        assertTrue(camera.isFinishing)
        val next = shadowOf(camera).nextStartedActivity
        // The extra's name is a string resource, so it is looked up through the camera activity.
        return next.component!!.className to next.getStringExtra(camera.getString(R.string.doc_key))
    }

    @Test
    fun withNfcOnTheNfcScreenOpensAndThePhotoIsStored() {
        AppConfig.isNfcEnabled = true

        assertEquals(NfcActivity::class.java.name to "key-1", capture(bitmap(Color.GREEN)))
        // The photo is uploaded in the background under ArtifactType.PHOTO and is the only file
        // the stub holds.
        awaitMain { AppContainer.session.artifactUrls[ArtifactType.PHOTO] != null }
        assertEquals(stub.files.keys, setOf(AppContainer.session.artifactUrls[ArtifactType.PHOTO]))
    }

    @Test
    fun withNfcOffTheLivenessFlagsChooseTheScreen() {
        AppConfig.isLivenessEnabled = true
        AppConfig.isFaceMatchEnabled = true
        assertEquals(LivenessInstructionActivity::class.java.name to "key-1", capture(bitmap(Color.GREEN)))
        // With NFC off and both liveness flags on, the instructions screen opens, and the doc key
        // is also copied into the session.
        assertEquals("key-1", AppContainer.session.docKey)

        AppConfig.isFaceMatchEnabled = false
        // Turning off only face match leads to the skip screen. A null photo still finishes the
        // camera and moves on.
        assertEquals(SkipNfcLiveNessActivity::class.java.name to "key-1", capture(null))
        awaitMain { AppContainer.session.artifactUrls.isNotEmpty() }
        // The stub holds one file across both captures, so the null capture added none.
        assertEquals(1, stub.files.size)
    }

    @Test
    fun theVerificationScreenIsSeededFromTheSessionAndResets() {
        // Row 3 of a TD1 MRZ has the form SURNAME<<GIVEN, so DOE<<JANE gives first name JANE and
        // last name DOE.
        AppContainer.session.updateMrzLine3("DOE<<JANE<<<<<<<<<<<<<<<<<<<<<")
        AppContainer.session.updateDocumentNumber("123456789")
        val screen = VerificationViewModel()
        assertEquals(listOf("JANE", "DOE", "123456789"), listOf(screen.firstName.value, screen.lastName.value, screen.idNumber.value))

        screen.setProgress(40)
        // Two updates leave 80, the last value set.
        screen.setProgress(80)
        screen.markCompleted()
        screen.setDocKey("key-1")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(80, true, "key-1"), listOf(screen.progress.value, screen.completed.value, screen.docKey.value))

        screen.reset()
        // reset puts step back to 0 and completed back to false, and the doc key becomes null.
        assertEquals(listOf(0, false), listOf(screen.step.value, screen.completed.value))
        assertNull(screen.docKey.value)
        assertTrue(!AppServices.getInstance().initialized)
    }
}
