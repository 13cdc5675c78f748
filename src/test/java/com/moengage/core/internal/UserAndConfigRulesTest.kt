/*
 * Exercises identity handling, project-id filtering, de-initialisation validation and InitConfig
 * JSON serialisation against instances built directly. UserIdentityHandler is driven through
 * updateIdentity, onUserAttributeTracked, onAliasTracked, identifyUser and onRemoteConfigUpdate.
 * Results are read back through the instance's repository from CoreInstanceProvider, so the tests
 * check what was stored rather than what a call returned. A user-state observer registered through
 * Notifier shows which state change each update raises. DeInitialisationHandler is asked only
 * whether a config should cause de-initialisation. The JSON test compares a re-encoded config with
 * its first encoding.
 */
package com.moengage.core.internal

import com.moengage.core.DataCenter
import com.moengage.core.config.DomainConfig
import com.moengage.core.config.LogConfig
import com.moengage.core.config.NetworkAuthorizationConfig
import com.moengage.core.config.NetworkDataSecurityConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.config.ProjectConfig
import com.moengage.core.config.StorageEncryptionConfig
import com.moengage.core.config.StorageSecurityConfig
import com.moengage.core.config.UserRegistrationConfig
import com.moengage.core.internal.data.userattributes.UserIdentityHandler
import com.moengage.core.internal.initialisation.DeInitialisationHandler
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.model.AttributeType
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.initialisation.InitialisationConfigSource
import com.moengage.core.internal.model.remoteconfig.DataTrackingConfig
import com.moengage.core.internal.model.remoteconfig.RemoteConfig
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.state.UserState
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.notifier.state.UserStateObserver
import com.moengage.core.model.IntegrationPartner
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules under C3-C6: identity merge and alias, project-id filtering, de-init validation, InitConfig JSON. */
@RunWith(RobolectricTestRunner::class)
class UserAndConfigRulesTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each call gets a fresh app id from System.nanoTime, so storage keyed by app id starts empty.
     * The identities set becomes the remote config's identity keys, and test sets the instance's
     * test-environment flag.
     */
    private fun instance(test: Boolean = false, identities: Set<String> = emptySet(), config: InitConfig.() -> Unit = {}): SdkInstance {
        val id = "rules-user-${System.nanoTime()}"
        val remoteConfig = RemoteConfig(dataTrackingConfig = DataTrackingConfig(identities))
        return SdkInstance(InstanceMeta(id, false, test), InitConfig(id).apply(config), remoteConfig)
    }

    /**
     * Resolved per instance through CoreInstanceProvider, so these reads see what the handler
     * wrote for the same app id.
     */
    private fun repository(sdk: SdkInstance) = CoreInstanceProvider.getRepositoryForInstance(context, sdk)

    @Test
    fun identityMergeFiltersBlanksKeepsStoredKeysAndIncomingWins() {
        val sdk = instance()
        val handler = UserIdentityHandler(sdk)
        val states = mutableListOf<UserState>()
        Notifier.addUserStateObserver(sdk, object : UserStateObserver {
            override fun onStateChange(data: UserStateData) {
                states.add(data.state)
            }
        })
        var tracked = 0
        // Blank keys and blank or whitespace-only values are dropped. With nothing left, nothing
        // is stored, but the tracking callback still runs; that is why tracked reaches 4 after
        // four updates.
        handler.updateIdentity(context, mapOf("" to "x", "u_n" to " ")) { tracked++ }
        assertNull(repository(sdk).getUserIdentity())
        // The empty "u_n" value is filtered out, so only uid and u_em are stored. This first
        // stored identity raises USER_IDENTITY_SET.
        handler.updateIdentity(context, mapOf("uid" to "a", "u_em" to "x", "u_n" to "")) { tracked++ }
        // Sending the same identity again raises no state; the list below still holds only the
        // single SET.
        handler.updateIdentity(context, mapOf("uid" to "a")) { tracked++ }
        assertEquals(listOf(UserState.USER_IDENTITY_SET), states)
        // The incoming uid replaces "a" while the stored u_em is kept. This change raises
        // USER_IDENTITY_UPDATED, and the unique-id attribute follows the new uid.
        handler.updateIdentity(context, mapOf("uid" to "b")) { tracked++ }
        assertEquals(mapOf("uid" to "b", "u_em" to "x"), repository(sdk).getUserIdentity())
        assertEquals("b", repository(sdk).getUserAttributeUniqueId())
        assertEquals(listOf(UserState.USER_IDENTITY_SET, UserState.USER_IDENTITY_UPDATED), states)
        assertEquals(4, tracked)

        // A portfolio-level attribute may change only uid; any other is dropped untracked.
        handler.onUserAttributeTracked(context, Attribute("USER_ATTRIBUTE_USER_EMAIL", "y", AttributeType.PORTFOLIO)) { tracked++ }
        // The portfolio unique-id attribute updates uid, and the Int 7 is stored as the string
        // "7". Only this call runs the callback, so tracked goes from 4 to 5, and the email
        // attribute above leaves u_em at "x".
        handler.onUserAttributeTracked(context, Attribute("USER_ATTRIBUTE_UNIQUE_ID", 7, AttributeType.PORTFOLIO)) { tracked++ }
        assertEquals(mapOf("uid" to "7", "u_em" to "x"), repository(sdk).getUserIdentity())
        assertEquals(5, tracked)

        // An alias renames uid and keeps the other identifiers.
        handler.onAliasTracked(context, "7", "c")
        // Aliasing the stored uid "7" to "c" updates both the identity map and the separately
        // stored unique id.
        assertEquals(mapOf("uid" to "c", "u_em" to "x"), repository(sdk).getUserIdentity())
        assertEquals("c", repository(sdk).getUserAttributeUniqueId())
    }

    @Test
    fun projectIdLetsOnlyUidThrough() {
        // With a project id configured, identifyUser keeps only uid. An identity of u_em alone
        // stores nothing, and u_em is stripped when it arrives together with uid.
        val sdk = instance { projectConfig = ProjectConfig("p-1") }
        val handler = UserIdentityHandler(sdk)
        handler.identifyUser(context, mapOf("u_em" to "x"))
        assertNull(repository(sdk).getUserIdentity())
        handler.identifyUser(context, mapOf("uid" to "a", "u_em" to "x"))
        assertEquals(mapOf("uid" to "a"), repository(sdk).getUserIdentity())
    }

    @Test
    fun remoteConfigDecidesWhatIsAnIdentityAndCopiesAStoredUniqueIdOnce() {
        // With no identities listed in remote config, a stored unique id is not copied into the
        // identity on a remote config update.
        val unlisted = instance()
        repository(unlisted).storeUserAttributeUniqueId("a")
        UserIdentityHandler(unlisted).onRemoteConfigUpdate(context)
        assertNull(repository(unlisted).getUserIdentity())

        val sdk = instance(identities = setOf("uid", "u_em"))
        val handler = UserIdentityHandler(sdk)
        // An attribute counts as an identity only if its key is listed in remote config and its
        // value is a string. Email with "x" passes, email with the Int 5 fails, and mobile fails
        // because it is not among the listed identities.
        assertTrue(handler.isUserAttributeAnIdentity(Attribute("USER_ATTRIBUTE_USER_EMAIL", "x")))
        assertFalse(handler.isUserAttributeAnIdentity(Attribute("USER_ATTRIBUTE_USER_EMAIL", 5)))
        assertFalse(handler.isUserAttributeAnIdentity(Attribute("USER_ATTRIBUTE_USER_MOBILE", "1")))
        repository(sdk).storeUserIdentity(mapOf("u_em" to "x"))
        repository(sdk).storeUserAttributeUniqueId("a")
        // uid is listed but missing from the stored identity, so the stored unique id "a" is added
        // next to u_em.
        handler.onRemoteConfigUpdate(context)
        assertEquals(mapOf("u_em" to "x", "uid" to "a"), repository(sdk).getUserIdentity())
        repository(sdk).storeUserAttributeUniqueId("b")
        // Once uid is present, a later unique id "b" is not copied again, so uid stays "a".
        handler.onRemoteConfigUpdate(context)
        assertEquals("a", repository(sdk).getUserIdentity()!!["uid"])
    }

    @Test
    fun deInitialisationValidationBranches() {
        // Builds a fresh instance for each case and asks only whether its config calls for
        // de-initialisation. True means the config fails validation.
        fun deInit(test: Boolean = false, config: InitConfig.() -> Unit) =
            DeInitialisationHandler(instance(test, config = config)).shouldDeInitializeSDK()
        assertFalse(deInit {})
        // Request encryption needs the key of the environment.
        val encryption = NetworkRequestConfig(NetworkDataSecurityConfig(true, "debug-key", ""))
        assertTrue(deInit { networkRequestConfig = encryption })
        assertFalse(deInit(test = true) { networkRequestConfig = encryption })
        // JWT for all users needs JWT on; JWT and storage encryption need the security module,
        // which the test class path has (stubs/).
        assertTrue(deInit { networkRequestConfig = NetworkRequestConfig(networkAuthorizationConfig = NetworkAuthorizationConfig(false, true)) })
        // With both authorization flags on, the config passes. Only the second flag without the
        // first fails.
        assertFalse(deInit { networkRequestConfig = NetworkRequestConfig(networkAuthorizationConfig = NetworkAuthorizationConfig(true, true)) })
        assertFalse(deInit { storageSecurityConfig = StorageSecurityConfig(StorageEncryptionConfig(true)) })
        // A partner needs its integration artifact: one partner's is stubbed, the other's absent.
        assertFalse(deInit { integrationPartner = IntegrationPartner.SEGMENT })
        assertTrue(deInit { integrationPartner = IntegrationPartner.M_PARTICLE })
    }

    @Test
    fun c6_initConfigJsonRoundTrip() {
        val config = InitConfig("round-trip").apply {
            dataCenter = DataCenter.DATA_CENTER_3
            log = LogConfig(5, true)
            integrationPartner = IntegrationPartner.M_PARTICLE
            storageSecurityConfig = StorageSecurityConfig(StorageEncryptionConfig(true))
            networkRequestConfig = NetworkRequestConfig(
                NetworkDataSecurityConfig(true, "d", "r"), NetworkAuthorizationConfig(true, true), DomainConfig("host:1")
            )
            userRegistrationConfig = UserRegistrationConfig(true)
            source = InitialisationConfigSource.FILE
            projectConfig = ProjectConfig("p-1")
        }
        // Re-encoding the decoded config must reproduce the first JSON exactly. This checks every
        // field in both directions, including storageSecurityConfig, which the field list below
        // leaves out.
        val json = Json.encodeToString(InitConfig.serializer(), config)
        val decoded = Json.decodeFromString(InitConfig.serializer(), json)
        assertEquals(json, Json.encodeToString(InitConfig.serializer(), decoded))
        // Fields are compared by value, and networkRequestConfig is compared with the original
        // object rather than a rebuilt one.
        assertEquals(
            listOf("round-trip", DataCenter.DATA_CENTER_3, LogConfig(5, true), IntegrationPartner.M_PARTICLE,
                config.networkRequestConfig, UserRegistrationConfig(true), InitialisationConfigSource.FILE, ProjectConfig("p-1")),
            with(decoded) {
                listOf(appId, dataCenter, log, integrationPartner, networkRequestConfig, userRegistrationConfig, source, projectConfig)
            }
        )
        // Fields in any order, an explicit null partner; missing fields keep their defaults.
        val sparse = Json.decodeFromString(
            InitConfig.serializer(), """{"projectConfig":{"projectId":"p"},"integrationPartner":null,"appId":"a"}"""
        )
        assertEquals(listOf("a", null, ProjectConfig("p"), LogConfig.defaultConfig()), with(sparse) { listOf(appId, integrationPartner, projectConfig, log) })
    }
}
