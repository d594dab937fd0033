/*
 * Collects what one verification learns: the country flags and MRZ fields from the card scan, the
 * chip data groups from the NFC read, the uploaded file keys, and device and app facts. The MRZ
 * fields have private setters and change only through the update methods. Values derived from
 * stored data, such as surname, givenName and birthPlace, are computed afresh on every read.
 * Callers reach the session through session or getInstance, and both ask sessionProvider.
 */
package app.session

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.provider.Settings
import app.nfc.DataGroup11
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The shared session: what one verification has scanned, read from the chip and uploaded so far.
 * SessionProvider creates the one instance.
 */
class AppContainer {
    @JvmField var docKey: String? = null
    var isNfcCompleted = false
    var isOcrFailed = false
    var isFaceScanned = false
    var isDocumentScanned = false
    var finished = false
    var isOffline = false
    var faceMatchScore = 0.0

    /** The uploaded artifacts' file keys. */
    val artifactUrls = HashMap<ArtifactType, String>()

    /** The chip's data groups (ICAO 9303 LDS files) by number, as the NFC reading stores them. */
    val dataGroups = HashMap<Int, ByteArray>()

    var frontOnly = false
    var uaeSelected = false
    var omanSelected = false
    var kuwaitSelected = false
    var bahrainSelected = false

    var name: String? = null
        private set
    var documentNumber: String? = null
        private set
    var dateOfBirth: String? = null
        private set
    var expiryDate: String? = null
        private set
    var gender: String? = null
        private set
    var issuingCountry: String? = null
        private set
    var nationality: String? = null
        private set
    var documentCode: String? = null
        private set
    private val mrzLines = arrayOfNulls<String>(3)

    /** The MRZ name line's primary identifier. */
    val surname: String? get() = mrzLines[2]?.substringBefore("<<")?.replace('<', ' ')?.trim()

    /** The MRZ name line's secondary identifier. */
    val givenName: String? get() = mrzLines[2]?.substringAfter("<<", "")?.replace('<', ' ')?.trim()

    /**
     * Parses the stored DG11 on every read, and is null when no DG11 is stored.
     */
    val birthPlace: String? get() = dataGroup11()?.let { DataGroup11(it).placeOfBirth() }

    val osVersion: String get() = Build.VERSION.RELEASE
    val deviceModel: String get() = Build.MODEL

    /**
     * Reads the device's ANDROID_ID secure setting through the context's content resolver.
     */
    fun deviceId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * Needs AppConfig.appContext to be set first, and versionName may be null.
     */
    fun appVersion(): String? = AppConfig.appContext.run {
        packageManager.getPackageInfo(packageName, 0).versionName
    }

    fun isFinished() = finished
    fun isUaeCard() = uaeSelected
    fun isOmanCard() = omanSelected
    fun isKuwaitCard() = kuwaitSelected
    fun isBahrainCard() = bahrainSelected

    fun currentName() = name
    fun mrzLine1() = mrzLines[0]
    fun mrzLine2() = mrzLines[1]
    fun mrzLine3() = mrzLines[2]

    fun updateName(name: String?) { this.name = name }
    fun updateMrzLine1(line: String?) { mrzLines[0] = line }
    fun updateMrzLine2(line: String?) { mrzLines[1] = line }
    fun updateMrzLine3(line: String?) { mrzLines[2] = line }
    fun updateIssuingCountry(country: String?) { issuingCountry = country }
    fun updateDocumentCode(code: String?) { documentCode = code }
    fun updateGender(gender: String?) { this.gender = gender }
    fun updateNationality(nationality: String?) { this.nationality = nationality }
    fun updateDateOfBirth(date: String?) { dateOfBirth = date }
    fun updateExpiryDate(date: String?) { expiryDate = date }
    fun updateDocumentNumber(number: String?) { documentNumber = number }

    /** Stores an uploaded file's key under the artifact type whose value the upload names. */
    fun storeFileKey(fileKey: String, artifactType: String) {
        // Finds the enum constant by its server value, so "backside_image" is filed under
        // BACK_SIDE_IMAGE; an unknown value throws NoSuchElementException, and a second upload of
        // one type replaces the first key.
        artifactUrls[ArtifactType.entries.first { it.value == artifactType }] = fileKey
    }

    /** Clears the scan flags and the uploaded artifacts' keys. */
    fun reset() {
        // dataGroups, the MRZ fields, the country flags and faceMatchScore are left as they were.
        isOcrFailed = false
        isFaceScanned = false
        isDocumentScanned = false
        artifactUrls.clear()
    }

    /** A country code or name read from the MRZ, with fillers as single spaces. */
    fun normalizeText(text: String) = text.replace('<', ' ').trim().replace(Regex("\\s+"), " ")

    /** A chip date (YYMMDD or YYYYMMDD) as dd/MM/yyyy; any other text is given back as it is. */
    fun formatDate(date: String): String {
        // Picks the pattern from the length, so "880315" parses as yyMMdd and gives "15/03/1988";
        // SimpleDateFormat places a two-digit year within 80 years before and 20 after the current
        // date.
        val pattern = when (date.length) {
            6 -> "yyMMdd"
            8 -> "yyyyMMdd"
            else -> return date
        }
        // Text of the right length that doesn't parse as a date throws ParseException.
        val parsed = SimpleDateFormat(pattern, Locale.ENGLISH).parse(date)!!
        return SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(parsed)
    }

    /** A place of birth made only of fillers or blanks. */
    fun isPlaceholder(place: String) = place.replace("<", "").isBlank()

    /**
     * Keyed by data group number; each getter returns null when that group was never stored.
     */
    fun dataGroup1() = dataGroups[1]
    fun dataGroup2() = dataGroups[2]
    fun dataGroup11() = dataGroups[11]
    fun dataGroup12() = dataGroups[12]
    fun dataGroup13() = dataGroups[13]
    fun dataGroup14() = dataGroups[14]

    companion object {
        @JvmField var instance: AppContainer? = null
        @JvmField val sessionProvider = SessionProvider()

        /**
         * Both this and getInstance ask sessionProvider on every call, so the two always agree.
         */
        @JvmStatic val session: AppContainer get() = sessionProvider.getSession()

        @JvmStatic fun getInstance(): AppContainer = sessionProvider.getSession()

        /** Writes the bitmap as a JPEG into the cache folder; null when it can't be written. */
        @JvmStatic fun saveBitmapToFile(bitmap: Bitmap, context: Context): File? = try {
            // createTempFile gives each call a new, uniquely named file in cacheDir, and the JPEG
            // is written at quality 90 out of 100.
            File.createTempFile("artifact", ".jpg", context.cacheDir).also { file ->
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }
        } catch (e: IOException) {
            // Only an IOException turns into null; any other exception passes through.
            null
        }
    }
}
