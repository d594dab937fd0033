/*
 * Tests of NfcDataReader, which builds the NFC and Scan models from what the session holds.
 * readNfc parses the chip data groups kept by number in AppContainer.session.dataGroups: 1 for the
 * MRZ, 11 and 12 for extra personal and document details, and 14 for security infos. It turns
 * their values into strings, formatting dates as dd/MM/yyyy. With no groups every field keeps its
 * NFC default, and a group that fails to parse makes readNfc return null and show a toast.
 * buildScan combines the given MRZ lines with the fields the scan wrote to the session.
 */
package mrz.scan

import app.capture.CameraXState
import app.capture.LivenessState
import app.session.AppContainer
import app.session.DocumentInfo
import java.util.Date
import nashid.verify.sdk.model.NFC
import nashid.verify.sdk.model.Scan
import net.sf.scuba.data.Gender
import org.jmrtd.lds.ActiveAuthenticationInfo
import org.jmrtd.lds.ChipAuthenticationInfo
import org.jmrtd.lds.SecurityInfo
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import testsupport.UAE_1
import testsupport.UAE_2
import testsupport.UAE_3

@RunWith(RobolectricTestRunner::class)
class NfcDataReaderTest {
    private val reader = NfcDataReader(LivenessState, RuntimeEnvironment.getApplication())
    private val session get() = AppContainer.session

    @Before
    fun newSession() {
        // A new session for each test, so data groups from one test don't leak into the next.
        AppContainer.instance = null
    }

    @Test
    fun readNfcBuildsTheModelFromTheChipDataGroups() {
        val mrz = MRZInfo.createTD1MRZInfo("ID", "ARE", "123456789", "", "900101", Gender.MALE, "300101", "ARE", "", "DOE", "JANE")
        // Dates come out as dd/MM/yyyy, 900101 becoming 01/01/1990 and 300101 becoming 01/01/2030.
        // The name is surname then given names with one space between.
        session.dataGroups[1] = DG1File(mrz).encoded
        // The holder name goes in as backslash-u escape text and is expected back as the
        // characters those escapes stand for. The two address lines are joined with ", ".
        session.dataGroups[11] = DG11File(
            "\\u0639\\u0644\\u064a", null, null, null as Date?, listOf("DUBAI"), listOf("VILLA 12", "JUMEIRAH"),
            "+971500000000", "ENGINEER", null, null, null, null, null,
        ).encoded
        // The issue date 20200115, in yyyyMMdd form, comes out as 15/01/2020.
        session.dataGroups[12] = DG12File("DUBAI POLICE", "20200115", null, null, null, null, null, null as String?, null).encoded
        // chipAuthInfo and activeAuthInfo are the text forms of these infos, so a missing keyId
        // prints as "-".
        session.dataGroups[14] = DG14File(
            listOf(ChipAuthenticationInfo(SecurityInfo.ID_CA_ECDH_AES_CBC_CMAC_128, 1), ActiveAuthenticationInfo("0.4.0.127.0.7.1.1.4.1.3")),
        ).encoded

        val nfc = reader.readNfc()!!

        assertEquals(
            listOf("DOE JANE", "ARE", "123456789", "01/01/1990", "01/01/2030", "\u0639\u0644\u064a", "DUBAI"),
            listOf(nfc.fullName, nfc.nationality, nfc.documentNumber, nfc.dateOfBirth, nfc.expiryDate, nfc.fullNameOfHolder, nfc.placeOfBirth),
        )
        assertEquals(
            listOf("VILLA 12, JUMEIRAH", "+971500000000", "ENGINEER", "DUBAI POLICE", "15/01/2020"),
            listOf(nfc.permanentAddress, nfc.telephone, nfc.profession, nfc.issuingAuthority, nfc.issueDate),
        )
        assertEquals(
            "ChipAuthenticationInfo [protocol: id-CA-ECDH-AES-CBC-CMAC-128, version: 1, keyId: -]",
            nfc.chipAuthInfo,
        )
        assertEquals("ActiveAuthenticationInfo [protocol: id-AA, version: 1, signatureAlgorithmOID: ecdsa-plain-SHA256]", nfc.activeAuthInfo)
    }

    @Test
    fun readNfcGivesEmptyStringsWithoutDataGroupsAndNullForCorruptOnes() {
        // With no data groups the result equals a default NFC, every field an empty string rather
        // than null.
        assertEquals(NFC(), reader.readNfc())

        session.dataGroups[1] = byteArrayOf(0x61, 0x05, 0x5F, 0x1F, 0x02)
        // These bytes don't parse as group 1, so readNfc gives null and shows a toast starting
        // with "Error creating NFC data".
        assertNull(reader.readNfc())
        assertEquals(true, ShadowToast.getTextOfLatestToast().startsWith("Error creating NFC data"))
    }

    @Test
    fun buildScanCarriesTheScannedMrzFields() {
        // buildScan takes document number, names, states, birth date and sex from the session this
        // scan filled. The lines passed in become scanLog, joined by newlines, and sex M becomes
        // "Male".
        IdCardRepository(CameraXState(), DocumentInfo.provider.current()).processScannedText(arrayOf(UAE_1, UAE_2, UAE_3))

        assertEquals(
            Scan(
                scanLog = "$UAE_1\n$UAE_2\n$UAE_3", documentNumber = "123456789", names = "DOE  JANE", issuingState = "ARE",
                nationality = "ARE", surname = "DOE", dateOfBirth = "900101", countryOfBirth = "", sex = "Male",
            ),
            reader.buildScan(listOf(UAE_1, UAE_2, UAE_3)),
        )
    }
}
