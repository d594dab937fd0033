/*
 * Tracks one card scan's progress: the card reader sets flags and fields through the setters, and
 * the camera screen observes them through the LiveData getters. The only method that computes
 * anything is mrzValid, which checks the session's stored MRZ lines with the ICAO check digits.
 * Every setter assigns value, so calls must come on the main thread.
 */
package app.capture

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.session.AppContainer
import org.jmrtd.lds.icao.MRZInfo

/**
 * One card scan's state, which IdCardRepository sets and the camera screen observes. The three
 * MRZ lines start pending.
 */
class CameraXState {
    val line1Data = MutableLiveData(true)
    val line2Data = MutableLiveData(true)
    val line3Data = MutableLiveData(true)
    val documentNumberData = MutableLiveData<String?>()
    val dateOfBirthData = MutableLiveData<String?>()
    val expiryDateData = MutableLiveData<String?>()
    val frontScannedData = MutableLiveData(false)
    val scanBackData = MutableLiveData(false)
    val flipCardData = MutableLiveData(false)
    val mrzScanData = MutableLiveData(true)
    val mrzDetectedData = MutableLiveData(false)
    val mrzValidData = MutableLiveData(false)
    /**
     * Starts as null, which means no outcome yet, unlike the flags that start as false.
     */
    val scanSuccessfulData = MutableLiveData<Boolean?>()
    val scanFinishedData = MutableLiveData(false)
    val scanDataStoredData = MutableLiveData(false)
    val cameraStoppedData = MutableLiveData(false)
    val scanCompletedData = MutableLiveData(false)

    fun line1Pending(): LiveData<Boolean> = line1Data
    fun line2Pending(): LiveData<Boolean> = line2Data
    fun line3Pending(): LiveData<Boolean> = line3Data
    fun setLine1Pending(pending: Boolean) { line1Data.value = pending }
    fun setLine2Pending(pending: Boolean) { line2Data.value = pending }
    fun setLine3Pending(pending: Boolean) { line3Data.value = pending }

    fun documentNumber(): LiveData<String?> = documentNumberData
    fun dateOfBirth(): LiveData<String?> = dateOfBirthData
    fun expiryDate(): LiveData<String?> = expiryDateData
    fun setDocumentNumber(number: String?) { documentNumberData.value = number }
    fun setDateOfBirth(date: String?) { dateOfBirthData.value = date }
    fun setExpiryDate(date: String?) { expiryDateData.value = date }

    fun mrzDetected(): LiveData<Boolean> = mrzDetectedData
    fun onMrzDetected() { mrzDetectedData.value = true }

    /**
     * Whether the session's first two MRZ lines pass the check digits of the document number,
     * the birth date and the expiry date.
     */
    fun mrzValid(): LiveData<Boolean> {
        // Both lines must already be stored in the session; if either is null, this throws a
        // NullPointerException.
        val line1 = AppContainer.session.mrzLine1()!!
        val line2 = AppContainer.session.mrzLine2()!!
        mrzValidData.value = MRZInfo.checkDigit(line1.substring(5, 14)) == line1[14] &&
            MRZInfo.checkDigit(line2.substring(0, 6)) == line2[6] &&
            MRZInfo.checkDigit(line2.substring(8, 14)) == line2[14]
        // Returns the same LiveData object every time, with its value refreshed by this call.
        return mrzValidData
    }

    fun setScanSuccessful(successful: Boolean) { scanSuccessfulData.value = successful }
    fun setScanFinished(finished: Boolean) { scanFinishedData.value = finished }
    fun storeScanData() { scanDataStoredData.value = true }
    fun stopCamera() { cameraStoppedData.value = true }
    fun onScanCompleted() { scanCompletedData.value = true }
}
