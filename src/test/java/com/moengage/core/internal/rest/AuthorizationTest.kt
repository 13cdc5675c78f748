/*
 * Tests JWT authentication of report sync against an in-process EngagementBackend. Each test
 * builds an SdkInstance whose domain points at the backend, gets the AuthenticationHandler for it,
 * and registers a listener that collects errors. syncReport sends one report through
 * RemoteRepositoryImpl and an ApiManager that holds this handler, so the handler sees each
 * request's outcome. The backend's expectToken decides which token it accepts, and batches records
 * what it accepted per app id. tearDown removes the handler for the app id and closes the backend.
 */
package com.moengage.core.internal.rest

import android.os.Looper
import com.moengage.core.LogLevel
import com.moengage.core.config.DomainConfig
import com.moengage.core.config.LogConfig
import com.moengage.core.config.NetworkAuthorizationConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.internal.authorization.AuthenticationHandler
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.ResultFailure
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.remoteconfig.RemoteConfig
import com.moengage.core.internal.repository.remote.ApiManager
import com.moengage.core.internal.repository.remote.RemoteRepositoryImpl
import com.moengage.core.internal.rest.interceptor.AUTHENTICATION_HANDLER_KEY
import com.moengage.core.model.authentication.AuthenticationError
import com.moengage.core.model.authentication.ErrorData
import com.moengage.core.model.authentication.JwtError
import com.moengage.core.model.authentication.OnAuthenticationError
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stub.EngagementBackend
import java.io.OutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class AuthorizationTest {

    private val appId = "jwt-app"
    private val backend = EngagementBackend()
    private val errors = mutableListOf<AuthenticationError>()
    private lateinit var sdk: SdkInstance
    private lateinit var handler: AuthenticationHandler

    @Before
    fun setUp() {
        GlobalCache.applicationContext = RuntimeEnvironment.getApplication()
        // forAllUsers is the second flag of NetworkAuthorizationConfig; the anonymous-user test
        // shows that with it false the token is not sent.
        sdk = instance(backend.domain, forAllUsers = true)
        handler = AuthenticationHandler.getInstance(sdk)
        handler.registerAuthenticationErrorListener(object : OnAuthenticationError {
            override fun onError(error: AuthenticationError) {
                errors.add(error)
            }
        })
    }

    @After
    fun tearDown() {
        // getInstance keeps one handler per app id. Removing it here stops this test's token and
        // failure count from carrying into the next test.
        AuthenticationHandler.removeInstance(appId)
        backend.close()
    }

    private fun instance(domain: String, forAllUsers: Boolean) = SdkInstance(
        InstanceMeta(appId, isDefaultInstance = true, isTestEnvironment = false),
        InitConfig(appId).apply {
            networkRequestConfig = NetworkRequestConfig(
                networkAuthorizationConfig = NetworkAuthorizationConfig(true, forAllUsers),
                domainConfig = DomainConfig(domain)
            )
        },
        RemoteConfig()
    )

    /**
     * Passes the handler under AUTHENTICATION_HANDLER_KEY so the request can carry its token and
     * failures reach this handler. The payload is a minimal report.
     */
    private fun syncReport(instance: SdkInstance = sdk) =
        RemoteRepositoryImpl(instance, ApiManager(instance, mapOf(AUTHENTICATION_HANDLER_KEY to handler)))
            .syncReports("request-1", buildJsonObject { put("viewsInfo", JsonPrimitive("e")) })

    /**
     * Idles the main looper first so that pending listener calls run, then casts the newest error
     * to the JWT variant. It throws if no error has arrived.
     */
    private fun lastError(): ErrorData.Jwt {
        shadowOf(Looper.getMainLooper()).idle()
        return errors.last().data as ErrorData.Jwt
    }

    @Test
    fun tokenIsSentAndRejectionInvalidatesItAndReachesTheListener() {
        // The backend accepts only token-1 for this app, so the first sync succeeds and one batch
        // is recorded.
        backend.expectToken(appId, "token-1")
        handler.processJwtToken("token-1", "user-1")

        assertTrue(syncReport() is ResultSuccess<*>)
        assertEquals(1, backend.batches(appId).size)

        // The backend now wants another token: the sent one is invalidated and the listener told.
        backend.expectToken(appId, "token-2")
        // When the backend rejects the active token, the token is deactivated and one failure is
        // counted for the session. The listener receives the rejected token, its user and the
        // backend's message.
        assertTrue(syncReport() is ResultFailure)
        assertFalse(handler.isTokenActive())
        assertEquals(1, handler.getFailureCountInSession())
        with(lastError()) {
            assertEquals(JwtError.INVALID_SIGNATURE, code)
            assertEquals("token-1", token)
            assertEquals("user-1", userIdentifier)
            assertEquals("Token invalid", message)
        }

        // Without an active token the request goes without one: the backend's "token missing"
        // reaches the listener, and nothing more is counted.
        assertTrue(syncReport() is ResultFailure)
        assertEquals(JwtError.TOKEN_NOT_AVAILABLE, lastError().code)
        assertEquals(1, handler.getFailureCountInSession())

        // A new token is sent; its success clears the failure count.
        handler.processJwtToken("token-2", "user-1")
        assertTrue(syncReport() is ResultSuccess<*>)
        assertEquals(0, handler.getFailureCountInSession())
        // The failed requests recorded nothing, so this second success brings the batch count to
        // two.
        assertEquals(2, backend.batches(appId).size)
    }

    @Test
    fun failureOfAReplacedTokenOrAnotherUserLeavesTheCurrentTokenActive() {
        handler.processJwtToken("token-2", "user-1")

        // Neither failure matches both the active token and its user: token-1 has been replaced,
        // and user-2 is not the token's user. So the token stays active and nothing is counted.
        handler.onAuthenticationFailure(NetworkAuthenticationData.Jwt("token-1", "user-1"))
        handler.onAuthenticationFailure(NetworkAuthenticationData.Jwt("token-2", "user-2"))
        assertTrue(handler.isTokenActive())
        assertEquals(0, handler.getFailureCountInSession())

        // Only a failure naming the current token and its user invalidates the token and counts.
        handler.onAuthenticationFailure(NetworkAuthenticationData.Jwt("token-2", "user-1"))
        assertFalse(handler.isTokenActive())
        assertEquals(1, handler.getFailureCountInSession())

        // A token stored by another thread after the failure's check, before its write, stays
        // active: the handler's debug line written between the two stands in for that moment.
        handler.resetFailureCount()
        handler.processJwtToken("token-3", "user-1")
        // DEBUG logging makes the handler write the line that the stream below watches for.
        sdk.initConfig.log = LogConfig(LogLevel.DEBUG)
        val logged = StringBuilder()
        // Bytes arrive one at a time, so the check fires as soon as the full phrase is written.
        // processJwtToken then runs on the same thread, inside onAuthenticationFailure.
        ShadowLog.stream = PrintStream(object : OutputStream() {
            override fun write(b: Int) {
                logged.append(b.toChar())
                if (logged.endsWith("Invalidating token")) handler.processJwtToken("token-4", "user-1")
            }
        }, true)
        handler.onAuthenticationFailure(NetworkAuthenticationData.Jwt("token-3", "user-1"))
        // Resets the log stream so later logging no longer calls processJwtToken.
        ShadowLog.stream = null
        // The failure named token-3, so token-4 stays active and the failure count stays at zero.
        assertEquals("token-4", handler.getTokenData()?.token)
        assertTrue(handler.isTokenActive())
        assertEquals(0, handler.getFailureCountInSession())
    }

    @Test
    fun anAnonymousUserIsAuthenticatedOnlyWhenEnabledForAllUsers() {
        backend.expectToken(appId, "token-1")
        handler.processJwtToken("token-1", "user-1")

        // Sent without the token, the request is refused; nothing of the token's is touched.
        assertTrue(syncReport(instance(backend.domain, forAllUsers = false)) is ResultFailure)
        assertTrue(backend.batches(appId).isEmpty())
        assertTrue(handler.isTokenActive())
    }

    @Test
    fun configFetchIsNotAuthenticatedAndABlankDomainSendsNothing() {
        backend.expectToken(appId, "token-1")
        backend.setConfig(appId, """{"app_enabled":false}""")
        // No token has been given to the handler in this test. The fetch still returns the raw
        // config JSON, which shows it goes out without the token the backend expects.
        val repository = RemoteRepositoryImpl(sdk, ApiManager(sdk, mapOf(AUTHENTICATION_HANDLER_KEY to handler)))

        assertEquals("""{"app_enabled":false}""", (repository.fetchRemoteConfig() as ResultSuccess<*>).data)
        // An instance with an empty domain fails, and the backend records no batch.
        assertTrue(syncReport(instance("", forAllUsers = true)) is ResultFailure)
        assertTrue(backend.batches(appId).isEmpty())
    }
}
