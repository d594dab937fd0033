package app.request

/** The server's login body: the user's credentials. */
data class LoginRequest(val username: String, val password: String)

/** The server's token refresh body. */
data class RefreshTokenRequest(val refreshToken: String)
