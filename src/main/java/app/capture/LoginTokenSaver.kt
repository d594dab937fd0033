/*
 * Runs the login action on the repository's IO dispatcher and publishes the result to the view
 * model's login state. On success, it stores the refresh token, access token and expiry on the
 * view model and AppConfig.
 */
package app.capture

import app.request.LoginRequest
import app.session.AppConfig
import app.session.SuccessResult
import kotlinx.coroutines.withContext
import mrz.scan.LoginAction

class LoginTokenSaver(
    private val viewModel: AuthViewModel,
    private val request: LoginRequest,
) {
    suspend operator fun invoke() {
        val result =
            withContext(viewModel.repository.ioDispatcher) {
                LoginAction(viewModel.repository, request).invoke()
            }
        // This is set on the caller's context after withContext returns, so observers get every
        // result, including failures.
        viewModel.stateLiveData.value = result
        if (result is SuccessResult) {
            viewModel.refreshToken = result.data?.data?.refreshToken

            AppConfig.accessToken = result.data?.data?.accessToken

            viewModel.setAccessTokenExpiry(result.data?.data?.accessTokenExpireAt)
        }
    }
}
