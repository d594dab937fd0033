/*
 * Holds liveness progress in one process-wide object that outlives any single screen, so a new
 * verification needs reset to drop the last one's result.
 */
package app.capture

import androidx.lifecycle.MutableLiveData

/**
 * The shared liveness state, which ScanViewModel sets and NfcDataReader and VerificationLambda read.
 */
object LivenessState {
    val livenessResult = MutableLiveData<Boolean?>()
    val livenessStarted = MutableLiveData(false)

    /** True once liveness is confirmed and the chip is to be read. */
    val skipNfc = MutableLiveData<Boolean?>()

    /** True when the NFC and liveness steps are skipped. */
    val skipNfcLiveNessLiveData = MutableLiveData(false)

    /**
     * Puts every field back to its starting value; this assigns value, so it must run on the main
     * thread.
     */
    fun reset() {
        livenessResult.value = null
        livenessStarted.value = false
        skipNfc.value = null
        skipNfcLiveNessLiveData.value = false
    }
}
