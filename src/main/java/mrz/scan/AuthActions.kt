/*
 * Wraps the login and token refresh calls as invokable actions. Each sends its request through the
 * repository's ApiService and turns the Retrofit response into a ResultState with the repository's
 * parser. The invoke operator lets a caller run an action as action(), from inside a coroutine
 * since the calls suspend.
 */
package mrz.scan

import app.request.LoginRequest
import app.request.RefreshTokenRequest
import app.session.ResultState

/** Logs in to the server with the request's credentials. */
class LoginAction(
    private val repository: VerificationRepository,
    private val request: LoginRequest,
) {
    suspend operator fun invoke(): ResultState =
        repository.parseVerificationResponse(repository.apiService.login(request))
}

/** Trades the request's refresh token for a new access token. */
class RefreshTokenAction(
    private val repository: VerificationRepository,
    private val request: RefreshTokenRequest,
) {
    suspend operator fun invoke(): ResultState =
        repository.parseVerificationResponse(repository.apiService.refreshToken(request))
}
