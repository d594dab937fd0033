/*
 * Tests of IdCardRepository turning camera OCR text into MRZ fields. processScannedText takes the
 * lines read on one frame and picks out the three TD1 rows. If their check digits validate, it
 * writes the parsed fields to AppContainer.session and raises the scan-successful, finished and
 * camera-stopped flags on CameraXState. Rows read on an earlier frame are kept for later frames,
 * and a failed check digit puts every row back to pending. processFrontText classifies the front
 * side against AppConfig.documentType and sets up the back scan or ends MRZ scanning.
 */
package mrz.scan

import app.capture.CameraXState
import app.session.AppConfig
import app.session.AppContainer
import app.session.DocumentInfo
import nashid.verify.sdk.model.DocumentType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.UAE_1
import testsupport.UAE_2
import testsupport.UAE_3

@RunWith(RobolectricTestRunner::class)
class IdCardRepositoryTest {
    private val state = CameraXState()
    private val repository = IdCardRepository(state, DocumentInfo.provider.current())
    private val session get() = AppContainer.session

    @Before
    fun newSession() {
        // Nulling the instance gives each test a new session. JUnit already creates the state and
        // repository anew for each test.
        AppContainer.instance = null
    }

    @Test
    fun uaeMrzLinesFillTheSessionAndFinishTheScan() {
        // The country heading is not an MRZ row and is skipped.
        repository.processScannedText(arrayOf("UNITED ARAB EMIRATES", UAE_1, UAE_2, UAE_3))

        assertEquals(listOf(UAE_1, UAE_2, UAE_3), listOf(session.mrzLine1(), session.mrzLine2(), session.mrzLine3()))
        // Fields come from fixed TD1 positions. For example, UAE_2 gives birth date 900101, sex M
        // and expiry 300101. name is row 3 with < read as spaces, giving "DOE  JANE".
        assertEquals(
            listOf("123456789", "900101", "300101", "M", "ARE", "ARE", "ID", "DOE  JANE"),
            listOf(
                session.documentNumber, session.dateOfBirth, session.expiryDate, session.gender,
                session.nationality, session.issuingCountry, session.documentCode, session.name,
            ),
        )
        // The document number also goes to the shared DocumentInfo, not only to the session.
        assertEquals("123456789", DocumentInfo.provider.current().documentNumber)
        assertEquals(listOf(true, true, true), listOf(state.scanSuccessfulData.value, state.scanFinishedData.value, state.cameraStoppedData.value))
    }

    @Test
    fun nameLettersAndAGenderReadOnAnEarlierFrameAreKept() {
        val name = "CRUZ<<JAMES".padEnd(30, '<')
        // Row 1 arrives with a stray leading digit on the first frame and cleanly on the second.
        // The name from row 3 and the sex M from row 2 of the first frame carry over into the
        // result.
        repository.processScannedText(arrayOf("1$UAE_1", name, UAE_2))
        repository.processScannedText(arrayOf(UAE_1))

        assertEquals(listOf(name, "CRUZ  JAMES", "M"), listOf(session.mrzLine3(), session.name, session.gender))
        assertEquals(true, state.scanSuccessfulData.value)
    }

    @Test
    fun aFailedCheckDigitMakesEveryLinePendingAgain() {
        // Index 6 of row 2 is the birth-date check digit, and changing 1 to 2 fails validation.
        // Nothing is stored, and all three row flags go back to true.
        repository.processScannedText(arrayOf(UAE_1, UAE_2.replaceRange(6, 7, "2"), UAE_3))

        assertEquals(listOf(true, true, true), listOf(state.line1Data.value, state.line2Data.value, state.line3Data.value))
        assertNull(state.documentNumberData.value)
        assertEquals(false, state.scanSuccessfulData.value)
        assertNull(session.documentNumber)
    }

    @Test
    fun aKuwaitCardTakesTheCivilNumberAndMendsOcrDigits() {
        AppConfig.documentType = DocumentType.KUWAIT
        // The front text marks the session as a Kuwait card, and that changes how the back is
        // read.
        repository.processFrontText("STATE OF KUWAIT\nCIVIL ID CARD")
        repository.processScannedText(
            arrayOf("IDKWT0123456784285010112345<<<", "85O1019M2801016KWT<<<<<<<<<<<0", "ALI<<AHMED<<<<<<<<<<<<<<<<<<<<"),
        )

        assertEquals(true, session.isKuwaitCard())
        // The number is the civil number from row 1's optional data, 285010112345. It comes after
        // the document number 012345678 and its check digit 4.
        assertEquals("285010112345", session.documentNumber)
        // The letter O inside row 2's birth date is read as 0, so 85O101 becomes 850101 and the
        // row validates.
        assertEquals("8501019M2801016KWT<<<<<<<<<<<0", session.mrzLine2())
        assertEquals(true, state.scanSuccessfulData.value)
    }

    @Test
    fun theFrontSidePreparesTheBackOrEndsMrzScanning() {
        AppConfig.documentType = DocumentType.OMAN
        repository.processFrontText("SULTANATE OF OMAN\nIDENTITY CARD")
        // For Oman the front side sets up the back: scanBackData and the row-1 flag are raised.
        assertEquals(listOf(true, true, true), listOf(session.isOmanCard(), state.scanBackData.value, state.line1Data.value))

        AppConfig.documentType = DocumentType.QATAR
        repository.processFrontText("STATE OF QATAR\nRESIDENCY PERMIT")
        // A Qatar residency permit is front-only: frontOnly is set, MRZ scanning is off and row 1
        // is not requested.
        assertEquals(listOf(true, false, false), listOf(session.frontOnly, state.mrzScanData.value, state.line1Data.value))

        AppConfig.documentType = DocumentType.UNITED_ARAB_EMIRATES
        repository.processFrontText("KINGDOM OF BAHRAIN\nIDENTITY CARD")
        assertEquals(false, state.scanSuccessfulData.value)
        // Front text from a country other than the configured type is not accepted, and the
        // session is not marked as a UAE card.
        assertEquals(false, session.isUaeCard())
    }
}
