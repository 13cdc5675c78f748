// Stand-in for the engagement SDK's backend: a small HTTPS server on 127.0.0.1 (TLS from StubTls)
// that keeps each app's state in memory. It serves the remote config a test sets, records the report
// batches it receives, and checks the JWT of an app whose expected token a test set, answering 401
// with the auth-error header and a JSON error body otherwise. For an app whose network key a test
// set, it decrypts each request body with that key (the security module's format) before its routes
// read it, and answers 400 to a body it can't decrypt. Point an instance at it with
// NetworkRequestConfig(domainConfig = DomainConfig(backend.domain)).
package stub

import com.moengage.core.internal.security.SecurityHandlerImpl
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class EngagementBackend : AutoCloseable {

    /** One app's state, keyed by the app id header of each request. */
    class App {
        @Volatile
        var config: String = "{}"

        /** When set, authenticated routes need `Authorization: Bearer <expectedToken>`. */
        @Volatile
        var expectedToken: String? = null

        /** When set, request bodies arrive encrypted with this base64-encoded key. */
        @Volatile
        var networkKey: String? = null

        /** Each request body as received while [networkKey] was set. */
        val encryptedBodies = CopyOnWriteArrayList<String>()
        val batches = CopyOnWriteArrayList<JsonObject>()
    }

    class Call(val app: App, val method: String, val path: String, val headers: Map<String, String>, val body: String) {
        fun json(): JsonObject = Json.parseToJsonElement(body).jsonObject
    }

    class Reply(val status: Int, val body: String, val headers: Map<String, String> = emptyMap())

    class Route(val authenticated: Boolean, val handle: (Call) -> Reply)

    private val apps = ConcurrentHashMap<String, App>()

    /** Path prefix (without the leading '/') -> route; the longest matching prefix wins. */
    val routes = ConcurrentHashMap<String, Route>()

    private val executor: ExecutorService = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    private val server: HttpsServer =
        HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(StubTls.serverContext())
            executor = this@EngagementBackend.executor
            createContext("/") { exchange -> serve(exchange) }
            start()
        }

    val domain: String get() = "127.0.0.1:${server.address.port}"

    init {
        routes["v1/sdk/config"] = Route(false) { Reply(200, it.app.config) }
        routes["v1/sdk/report"] = Route(true) { call ->
            call.app.batches.add(call.json())
            Reply(200, """{"status":"success"}""")
        }
    }

    fun app(appId: String): App = apps.getOrPut(appId) { App() }

    fun setConfig(appId: String, configJson: String) {
        app(appId).config = configJson
    }

    fun expectToken(appId: String, token: String?) {
        app(appId).expectedToken = token
    }

    fun setNetworkKey(appId: String, encodedKey: String?) {
        app(appId).networkKey = encodedKey
    }

    fun batches(appId: String): List<JsonObject> = app(appId).batches.toList()

    /** Every tracked event (an object with the event name key "N") found in the app's batches. */
    fun trackedEvents(appId: String): List<JsonObject> =
        batches(appId).flatMap { findEvents(it) }

    private fun findEvents(element: JsonElement): List<JsonObject> = when (element) {
        is JsonObject -> if (element.containsKey("N")) listOf(element) else element.values.flatMap { findEvents(it) }
        is JsonArray -> element.flatMap { findEvents(it) }
        else -> emptyList()
    }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path.trimStart('/')
            val route = routes.entries.filter { path.startsWith(it.key) }.maxByOrNull { it.key.length }?.value
            val appId = exchange.requestHeaders.getFirst("MOE-APPKEY")
            val headers = exchange.requestHeaders.mapValues { it.value.first() }
            val received = exchange.requestBody.use { it.readBytes().decodeToString() }
            val key = appId?.let { apps[it]?.networkKey }?.takeIf { received.isNotEmpty() }
            val body = if (key == null) received else runCatching {
                app(appId!!).encryptedBodies.add(received)
                SecurityHandlerImpl().decryptRequestBody(key, received)
            }.getOrNull()
            when {
                route == null -> Reply(404, """{"message":"No route for $path"}""")
                appId.isNullOrBlank() -> Reply(400, """{"message":"Missing app id"}""")
                body == null -> Reply(400, """{"message":"Body can't be decrypted"}""")
                route.authenticated -> authError(app(appId), exchange.requestHeaders.getFirst("Authorization"))
                    ?: route.handle(Call(app(appId), exchange.requestMethod, path, headers, body))
                else -> route.handle(Call(app(appId), exchange.requestMethod, path, headers, body))
            }
        } catch (t: Throwable) {
            Reply(500, buildJsonObject { put("message", t.toString()) }.toString())
        }
        val bytes = reply.body.toByteArray()
        reply.headers.forEach { (key, value) -> exchange.responseHeaders.add(key, value) }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    /** Null when the app needs no token or the request carries the expected one. */
    private fun authError(app: App, authorization: String?): Reply? {
        val expected = app.expectedToken ?: return null
        val code = when (authorization) {
            "Bearer $expected" -> return null
            null -> "1001"
            else -> "E_4030"
        }
        val message = if (authorization == null) "Token missing" else "Token invalid"
        return Reply(
            401,
            buildJsonObject { put("code", code); put("message", message) }.toString(),
            mapOf("MOENGAGE-AUTH-ERROR-CODE" to code)
        )
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }
}
