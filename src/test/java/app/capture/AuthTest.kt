/*
 * Tests of AuthViewModel's login and token refresh, run through LoginTokenSaver and
 * RefreshTokenSaver against the stub server. A successful call puts the access token in AppConfig
 * and keeps the refresh token and expiry on the view model. A failed login leaves them as they
 * were, while a failed refresh clears the access token. Each call is a suspend block run on the
 * main scope, so onMain idles the main looper until it returns.
 */
package app.capture

import app.request.LoginRequest
import app.request.RefreshTokenRequest
import app.session.AppConfig
import app.session.AppServices
import app.session.ErrorResult
import app.session.SuccessResult
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.VerificationServerStub
import testsupport.awaitMain
import testsupport.newSession

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val stub = VerificationServerStub("user", "secret")
    private lateinit var auth: AuthViewModel

    @Before
    fun start() {
        newSession(stub)
        // newSession leaves the access token alone, so it is nulled here to start with no token.
        AppConfig.accessToken = null
        auth = AuthViewModel(AppServices.getInstance().repository)
    }

    @After
    fun stop() = stub.close()

    /**
     * The launched block runs only as the main looper is idled, so awaitMain pumps the looper
     * until the block sets done.
     */
    private fun onMain(block: suspend () -> Unit) {
        var done = false
        MainScope().launch { block(); done = true }
        awaitMain { done }
    }

    @Test
    fun loginStoresTheIssuedTokensAndWrongCredentialsChangeNothing() {
        onMain { LoginTokenSaver(auth, LoginRequest("user", "secret"))() }
        val issued = (auth.stateLiveData.value as SuccessResult).data.data!!
        assertEquals(issued.accessToken, AppConfig.accessToken)
        // The stub issued exactly one refresh token, and the view model holds that token.
        assertEquals(stub.refreshTokens, setOf(auth.refreshToken))
        assertEquals(issued.accessTokenExpireAt, auth.accessTokenExpiry.value)

        onMain { LoginTokenSaver(auth, LoginRequest("user", "wrong"))() }
        assertEquals("Wrong username or password", (auth.stateLiveData.value as ErrorResult).message)
        assertEquals(issued.accessToken, AppConfig.accessToken)
        // The failed login left both the stored access token and the refresh token unchanged.
        assertEquals(stub.refreshTokens, setOf(auth.refreshToken))
    }

    @Test
    fun refreshReplacesTheAccessTokenOnlyForAnIssuedRefreshToken() {
        onMain { LoginTokenSaver(auth, LoginRequest("user", "secret"))() }
        val first = AppConfig.accessToken

        onMain { RefreshTokenSaver(auth, RefreshTokenRequest(auth.refreshToken!!))() }
        val refreshed = (auth.refreshStateLiveData.value as SuccessResult).data.data!!
        assertNotEquals(first, AppConfig.accessToken)
        assertEquals(refreshed.accessToken, AppConfig.accessToken)
        assertEquals(refreshed.accessTokenExpireAt, auth.accessTokenExpiry.value)

        onMain { RefreshTokenSaver(auth, RefreshTokenRequest("refresh-unknown"))() }
        assertTrue(auth.refreshStateLiveData.value is ErrorResult)
        // A refused refresh clears the stored access token rather than keeping the old one.
        assertNull(AppConfig.accessToken)
    }
}
