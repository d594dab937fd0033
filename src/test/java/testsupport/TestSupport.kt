/*
 * Shared fixtures for the Robolectric tests: a sample UAE MRZ, a helper that drives the main
 * looper until a condition holds, and a reset of the process-wide session, flags and services
 * pointed at a stub server. There is also a small one-colour bitmap for uploads. AppContainer,
 * AppConfig and LivenessState are global, so a test must call newSession, or null the instance, or
 * it sees the previous test's state.
 */
package testsupport

import android.graphics.Bitmap
import android.os.Looper
import app.capture.LivenessState
import app.session.AppConfig
import app.session.AppContainer
import app.session.AppServices
import app.session.NfcSettings
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.VerificationServerStub

/** A UAE card's MRZ, with valid check digits. */
const val UAE_1 = "IDARE1234567897784199012345678"
const val UAE_2 = "9001011M3001019ARE<<<<<<<<<<<8"
const val UAE_3 = "DOE<<JANE<<<<<<<<<<<<<<<<<<<<<"

/** Runs the main looper, and its clock, until [done] holds: work on other threads posts back there. */
fun awaitMain(done: () -> Boolean) {
    // The loop fails with "timed out" after 20 seconds of real time. Each pass moves the looper's
    // clock 50 ms, so delayed posts run too, and sleeps 5 ms so background threads can progress.
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

/** A new session, every flag off, and the library's services pointed at [stub]. */
fun newSession(stub: VerificationServerStub) {
    AppContainer.instance = null
    LivenessState.reset()
    NfcSettings.instance.nfcSkipped = false
    // Every listed flag is turned off, so tests switch on only what they need. documentType and
    // the access token are not reset here.
    listOf(
        AppConfig::isNfcEnabled, AppConfig::isLivenessEnabled, AppConfig::isFaceMatchEnabled,
        AppConfig::docEnabled, AppConfig::isActiveLivenessEnabled, AppConfig::isMrzScanEnabled,
        AppConfig::isOcrScanEnabled, AppConfig::isFrontRequired, AppConfig::isBackRequired,
        AppConfig::isLivenessRequired, AppConfig::isNfcRequired, AppConfig::isFaceNfcRequired,
        AppConfig::isSelfieRequired,
    ).forEach { it.set(false) }
    AppConfig.baseUrl = stub.baseUrl
    AppConfig.appContext = RuntimeEnvironment.getApplication()
    AppConfig.sessionId = "session-1"
    AppConfig.documentTypeId = "doc-type-1"
    AppServices.getInstance().initialized = false
    // init runs last, after baseUrl points at this test's stub, and the repository the tests take
    // from AppServices is used against that stub.
    AppServices.getInstance().init()
}

/**
 * A 4×4 ARGB_8888 bitmap filled with one colour.
 */
fun bitmap(color: Int): Bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
