/*
 * STAND-IN for the verification server, which can't be had here. Written from
 * app.network.ApiService for the tests and the example; it keeps everything in memory on
 * 127.0.0.1. Its sign-in is a plain stand-in too: it accepts the one user it was started with.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okio.buffer
import okio.source

class VerificationServerStub(private val username: String, private val password: String) : AutoCloseable {
    /** Uploaded files' bytes by file key. */
    val files = ConcurrentHashMap<String, ByteArray>()

    /** Received verification bodies by verification id. */
    val verifications = ConcurrentHashMap<String, JsonObject>()

    /** The refresh tokens that logins issued. */
    val refreshTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val headers = exchange.requestHeaders
        when {
            path == "/auth/login" -> login(exchange)
            path == "/auth/refresh" -> refresh(exchange)
            headers.getFirst("Authorization").isNullOrBlank() || headers.getFirst("DocId").isNullOrBlank() ->
                send(exchange, 401, "Missing Authorization or DocId header")
            path == "/artifacts" -> upload(exchange)
            path == "/verifications" -> verify(exchange)
            path.startsWith("/verifications/") -> scan(exchange, path.removePrefix("/verifications/"))
            else -> send(exchange, 404, "No such call: $path")
        }
    }

    private fun login(exchange: HttpExchange) {
        val body = readJson(exchange)
        if (body.get("username")?.asString != username || body.get("password")?.asString != password) {
            return send(exchange, 401, "Wrong username or password")
        }
        val refreshToken = "refresh-" + UUID.randomUUID()
        refreshTokens += refreshToken
        sendData(exchange, "Logged in", newAccessToken() + ("refreshToken" to refreshToken))
    }

    private fun refresh(exchange: HttpExchange) {
        if (readJson(exchange).get("refreshToken")?.asString !in refreshTokens) {
            return send(exchange, 401, "Unknown refresh token")
        }
        sendData(exchange, "Token refreshed", newAccessToken())
    }

    private fun newAccessToken() = mapOf(
        "accessToken" to "access-" + UUID.randomUUID(),
        "accessTokenExpireAt" to System.currentTimeMillis() + 3_600_000,
    )

    private fun upload(exchange: HttpExchange) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").toMediaType().parameter("boundary")!!
        val bytes = MultipartReader(exchange.requestBody.source().buffer(), boundary).use { reader ->
            reader.nextPart()!!.use { it.body.readByteArray() }
        }
        val fileKey = "file-" + UUID.randomUUID()
        files[fileKey] = bytes
        sendData(exchange, "File uploaded", mapOf("fileKey" to fileKey))
    }

    private fun verify(exchange: HttpExchange) {
        val verificationId = "verification-" + UUID.randomUUID()
        verifications[verificationId] = readJson(exchange)
        sendData(exchange, "Verification received", mapOf("verificationId" to verificationId))
    }

    private fun scan(exchange: HttpExchange, verificationId: String) {
        val verification = verifications[verificationId]
            ?: return send(exchange, 404, "Unknown verification id $verificationId")
        sendData(exchange, "Scan result", mapOf("verificationId" to verificationId, "verification" to verification))
    }

    private fun readJson(exchange: HttpExchange): JsonObject =
        JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject

    private fun sendData(exchange: HttpExchange, message: String, data: Map<String, Any>) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        send(exchange, 200, gson.toJson(mapOf("message" to message, "data" to data)))
    }

    private fun send(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
