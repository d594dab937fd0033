/*
 * Runs the refresh-token action on the repository's IO dispatcher and publishes the result to the
 * view model's refresh state. It then updates the global access token and, only on success, the
 * expiry.
 */
package app.capture

import app.request.RefreshTokenRequest
import app.session.AppConfig
import app.session.SuccessResult
import kotlinx.coroutines.withContext
import mrz.scan.RefreshTokenAction

class RefreshTokenSaver(
    private val viewModel: AuthViewModel,
    private val request: RefreshTokenRequest,
) {
    suspend operator fun invoke() {
        val result =
            withContext(viewModel.repository.ioDispatcher) {
                RefreshTokenAction(viewModel.repository, request).invoke()
            }
        viewModel.refreshStateLiveData.value = result
        // This is assigned before the success check, so it takes whatever the result holds,
        // whether or not the refresh succeeded.
        AppConfig.accessToken = result.data?.data?.accessToken

        if (result is SuccessResult) {
            viewModel.setAccessTokenExpiry(result.data?.data?.accessTokenExpireAt)
        }
    }
}
