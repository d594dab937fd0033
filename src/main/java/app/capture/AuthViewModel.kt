/*
 * Keeps the outcomes of login and token refresh as LiveData, one ResultState per call, along with
 * the refresh token and the access token's expiry for screens to observe.
 */
package app.capture

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.session.ResultState
import mrz.scan.VerificationRepository

/**
 * Login and token refresh state. LoginTokenSaver and RefreshTokenSaver fill it.
 */
class AuthViewModel(val repository: VerificationRepository) : ViewModel() {
    val stateLiveData = MutableLiveData<ResultState>()
    val refreshStateLiveData = MutableLiveData<ResultState>()
    var refreshToken: String? = null
    val accessTokenExpiry = MutableLiveData<Long?>()

    /**
     * Assigns value directly, and LiveData only allows that on the main thread.
     */
    fun setAccessTokenExpiry(expiry: Long?) {
        accessTokenExpiry.value = expiry
    }
}
