/*
 * Turns data already stored in the session into the Scan and NFC models used for verification.
 * buildScan combines the session's MRZ fields with DocumentInfo's current issuing state and
 * nationality. readNfc wraps each stored chip data group in its parser and copies out the fields.
 * Absent groups or fields become empty strings rather than nulls. The context given at
 * construction serves both the device id lookup in MetaDataBuilder and the error Toast here.
 */
package mrz.scan

import android.content.Context
import android.widget.Toast
import app.capture.LivenessState
import app.nfc.DataGroup1
import app.nfc.DataGroup11
import app.nfc.DataGroup12
import app.nfc.DataGroup13
import app.nfc.DataGroup14
import app.nfc.DataGroup2
import app.session.AppContainer
import app.session.DocumentInfo
import app.session.UnicodeDecoder
import nashid.verify.sdk.model.NFC
import nashid.verify.sdk.model.Scan

/**
 * NFC Data Reader - builds the scan and NFC models from the stored MRZ and chip data groups
 */
class NfcDataReader(
    val livenessState: LivenessState,
    val context: Context
) {
    
    /**
     * Only ever writes true; nothing in this class clears the flag again.
     */
    fun skipNfcLiveness() {
        livenessState.skipNfcLiveNessLiveData.value = true
    }

    /**
     * Marks the session's scan as failed, so no artifacts are required any more.
     */
    fun onScanFailed() {
        AppContainer.session.isOcrFailed = true
    }
    
    /**
     * The authResult lines are joined with newlines into scanLog, so an empty list gives an empty
     * log.
     */
    fun buildScan(authResult: List<String>): Scan {
        val scanData = AppContainer.sessionProvider.getSession()
        // Issuing state and nationality come from DocumentInfo, not from the session, and pass
        // through the session's normalizeText only when present.
        val documentInfo = DocumentInfo.provider.current()
        
        // The document number drops every '<' filler, so 'AB12<<<' becomes 'AB12'. Sex maps 'm' or
        // 'M' to Male and 'f' or 'F' to Female; anything else, null included, becomes an empty
        // string.
        return Scan(
            scanLog = authResult.joinToString("\n"),
            documentNumber = scanData.documentNumber.orEmpty().replace("<", ""),
            names = scanData.name.orEmpty(),
            issuingState = documentInfo.issuingState?.let { scanData.normalizeText(it) }.orEmpty(),
            nationality = documentInfo.nationality?.let { scanData.normalizeText(it) }.orEmpty(),
            surname = scanData.surname.orEmpty(),
            dateOfBirth = scanData.dateOfBirth.orEmpty(),
            countryOfBirth = scanData.birthPlace.orEmpty(),
            sex = when (scanData.gender?.uppercase()) {
                "M" -> "Male"
                "F" -> "Female"
                else -> ""
            }
        )
    }
    
    /**
     * Returns null if building fails anywhere. Otherwise it returns a model in which each field is
     * empty when its data group is not stored or the field itself is null.
     */
    fun readNfc(): NFC? {
        return try {
            val provider = AppContainer.sessionProvider
            // A parser is created only when the session returns data for that group, so dg1
            // through dg14 stay null for groups that were never stored.
            val dg1 = provider.getSession().dataGroup1()?.let { DataGroup1(it) }
            val dg2 = provider.getSession().dataGroup2()?.let { DataGroup2(it) }
            val dg11 = provider.getSession().dataGroup11()?.let { DataGroup11(it) }
            val dg12 = provider.getSession().dataGroup12()?.let { DataGroup12(it) }
            val dg13 = provider.getSession().dataGroup13()?.let { DataGroup13(it) }
            val dg14 = provider.getSession().dataGroup14()?.let { DataGroup14(it) }
            
            NFC(
                imageType = dg2?.imageType().orEmpty(),
                telephone = dg11?.telephone().orEmpty(),
                permanentAddress = dg11?.permanentAddress().orEmpty(),
                custodyInfo = dg11?.custodyInfo()?.let { custody ->
                    if (custody.startsWith("\\u")) {
                        // Values starting with a literal backslash followed by u are treated as
                        // escaped Unicode and decoded; all other values are kept as read.
                        UnicodeDecoder.prepare().unescapeUnicode(custody)
                    } else custody
                }.orEmpty(),
                securityInfo = dg14?.securityInfo().orEmpty(),
                biometricType = dg13?.biometricType().orEmpty(),
                fullNameOfHolder = dg11?.fullNameOfHolder()?.let { fullName ->
                    if (fullName.startsWith("\\u")) {
                        UnicodeDecoder.prepare().unescapeUnicode(fullName)
                    } else fullName
                }.orEmpty(),
                fullName = dg1?.fullName()?.let { fullName ->
                    if (fullName.startsWith("\\u")) {
                        UnicodeDecoder.prepare().unescapeUnicode(fullName)
                    } else fullName
                }.orEmpty(),
                nationality = dg1?.nationality().orEmpty(),
                documentNumber = dg1?.documentNumber().orEmpty(),
                dateOfBirth = dg1?.dateOfBirth()?.let { AppContainer.sessionProvider.getSession().formatDate(
                    it
                ) }.orEmpty(),
                issuingAuthority = dg12?.issuingAuthority().orEmpty(),
                expiryDate = dg1?.expiryDate()?.let { AppContainer.sessionProvider.getSession().formatDate(
                    it
                ) }.orEmpty(),
                personalNumber = dg2?.personalNumber()?.let { personal ->
                    if (personal.startsWith("\\u")) {
                        UnicodeDecoder.prepare().unescapeUnicode(personal)
                    } else personal
                }.orEmpty(),
                chipAuthInfo = dg14?.chipAuthInfo().orEmpty(),
                placeOfBirth = dg11?.placeOfBirth()?.let { place ->
                    if (place.startsWith("\\u")) {
                        // For place of birth the escape check runs first, so an escaped value is
                        // decoded without the placeholder test. An unescaped value that the
                        // session reports as a placeholder becomes empty.
                        UnicodeDecoder.prepare().unescapeUnicode(place)
                    } else if (AppContainer.sessionProvider.getSession().isPlaceholder(place)) {
                        ""
                    } else {
                        place
                    }
                }.orEmpty(),
                profession = dg11?.profession()?.let { prof ->
                    if (prof.startsWith("\\u")) {
                        UnicodeDecoder.prepare().unescapeUnicode(prof)
                    } else prof
                }.orEmpty(),
                activeAuthInfo = dg14?.activeAuthInfo().orEmpty(),
                biometricTemplate = dg13?.biometricTemplate().orEmpty(),
                dateOfIssue = dg11?.dateOfIssue()?.let { AppContainer.sessionProvider.getSession().formatDate(
                    it
                ) }.orEmpty(),
                issueDate = dg12?.issueDate()?.let { AppContainer.sessionProvider.getSession().formatDate(
                    it
                ) }.orEmpty(),
            )
        } catch (e: Exception) {
            // Any exception, whether from a parser or from formatDate, is printed and shown as a
            // long Toast. The method then returns null instead of a partial model.
            e.printStackTrace()
            Toast.makeText(context, "Error creating NFC data: ${e.message}", Toast.LENGTH_LONG).show()
            null
        }
    }
}
