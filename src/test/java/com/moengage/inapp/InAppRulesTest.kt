/*
 * Unit-tests the decisions and parsing that the in-app jobs rest on, without starting an instance.
 * A MetaSyncManager built from a bare SdkInstance decides whether a meta sync is due and whether
 * an identity change forces one; each check uses only the arguments passed. The meta body is
 * parsed with payloadParserJsonSerializer to show which frequency-capping settings and defaults
 * result and which bodies are refused. FrequencyData addition and the check for whether counts
 * need syncing are tested on literal values.
 */
package com.moengage.inapp

import com.moengage.core.internal.collection.buildDataMap
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.remoteconfig.RemoteConfig
import com.moengage.core.internal.notifier.state.UserState
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.utils.payloadParserJsonSerializer
import com.moengage.inapp.internal.MetaSyncManager
import com.moengage.inapp.internal.model.frequencycapping.FrequencyCapSettings
import com.moengage.inapp.internal.model.frequencycapping.FrequencyData
import com.moengage.inapp.internal.model.frequencycapping.TagsFrequencyCapRule
import com.moengage.inapp.internal.model.frequencycapping.TimeUnit
import com.moengage.inapp.internal.model.frequencycapping.TriggerFrequencyCapRule
import com.moengage.inapp.internal.model.frequencycapping.plus
import com.moengage.inapp.internal.model.network.InAppMetaResponse
import com.moengage.inapp.internal.model.testinapp.TestInAppMeta
import com.moengage.inapp.internal.shouldSyncFrequencyCappingData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the in-app jobs rest on: when to sync the meta, the settings it carries, the frequency counts. */
@RunWith(RobolectricTestRunner::class)
class InAppRulesTest {

    /**
     * The instance is built directly and never initialised; the checks below depend only on their
     * arguments.
     */
    private val manager = MetaSyncManager(SdkInstance(InstanceMeta("inapp-rules", true, false), InitConfig("inapp-rules"), RemoteConfig()))

    /**
     * A null uid or identities leaves that key out of the data map instead of storing a null. The
     * "absent" cases below are built this way.
     */
    private fun identityState(uid: String?, identities: Map<String, String>?) =
        UserStateData(UserState.USER_IDENTITY_SET, true, buildDataMap {
            uid?.let { put("uid", it) }
            identities?.let { put("identities", it) }
        })

    @Test
    fun syncIsRequiredAfterAFailureOnceTheIntervalIsOverOrWhenTheTestInAppChanged() {
        // Failed or never synced: always.
        assertTrue(manager.isSyncRequired(1000, 1001, 900, isMetaSyncSuccessful = false, testInAppMeta = null))
        // Synced: only once the interval is over, strictly.
        assertFalse(manager.isSyncRequired(1000, 1900, 900, isMetaSyncSuccessful = true, testInAppMeta = null))
        // Reading the arguments as last sync, now and interval, the interval ends at 1000 + 900 =
        // 1900. So 1900 gives false and 1901 gives true.
        assertTrue(manager.isSyncRequired(1000, 1901, 900, isMetaSyncSuccessful = true, testInAppMeta = null))
        // A test in-app session that the last sync did not carry.
        val testMeta = TestInAppMeta("test-campaign", JsonObject(emptyMap()))
        // One tick after a successful sync, a test in-app meta still forces a sync.
        assertTrue(manager.isSyncRequired(1000, 1001, 900, isMetaSyncSuccessful = true, testInAppMeta = testMeta))
    }

    @Test
    fun immediateSyncOnlyWhenTheUniqueIdOrIdentitiesChanged() {
        val identities = mapOf("email" to "a@b.c")
        // Same uid and same identities as the last sync, so no sync is needed.
        assertFalse(manager.shouldTriggerImmediateSync("u1", identities, identityState("u1", identities)))
        assertTrue(manager.shouldTriggerImmediateSync("u1", identities, identityState("u2", identities)))
        // Only the email value differs, and that alone triggers a sync.
        assertTrue(manager.shouldTriggerImmediateSync("u1", identities, identityState("u1", mapOf("email" to "x@y.z"))))
        // Before any sync the baseline is an empty map, which differs from identities that are absent.
        assertTrue(manager.shouldTriggerImmediateSync(null, emptyMap(), identityState(null, null)))
        // Identities are absent on both sides, so nothing changed.
        assertFalse(manager.shouldTriggerImmediateSync(null, null, identityState(null, null)))
    }

    @Test
    fun frequencyCappingSettingsAreParsedFromTheMetaAndAbsentWhenCappingIsOff() {
        // The body has an "unknown" key and still parses, so keys the response doesn't declare are
        // ignored.
        val meta = payloadParserJsonSerializer.decodeFromString(
            InAppMetaResponse.serializer(),
            """{"min_delay_btw_inapps": 60, "unknown": 1, "fc_settings": {
                "a_c": {"max": 3, "unit": "day", "period": 1},
                "s_s": {"max": 1, "unit": "session", "period": 2},
                "any_t": {"max": 2, "unit": "hour", "period": 6, "tags": ["sale", "new"]}}}"""
        )
        // a_c, s_s and any_t map to allCampaigns, sessionStart and anyTags. Each unit string
        // becomes its TimeUnit, and the tags keep their order.
        assertEquals(
            FrequencyCapSettings(
                allCampaigns = TriggerFrequencyCapRule(3, TimeUnit.DAY, 1),
                sessionStart = TriggerFrequencyCapRule(1, TimeUnit.SESSION, 2),
                anyTags = TagsFrequencyCapRule(2, TimeUnit.HOUR, 6, listOf("sale", "new")),
            ),
            meta.frequencyCappingSettings
        )
        // A body with no sync_interval gives -1, and one with no campaigns gives an empty list.
        assertEquals(-1, meta.syncInterval)
        assertEquals(0, meta.campaigns.size)

        val off = payloadParserJsonSerializer.decodeFromString(InAppMetaResponse.serializer(), """{"min_delay_btw_inapps": 60}""")
        // Without fc_settings the settings are null, which is how capping being off shows.
        assertNull(off.frequencyCappingSettings)
        // A unit the rules don't know, or a meta without the delay between in-apps, is refused.
        assertThrows(Exception::class.java) {
            payloadParserJsonSerializer.decodeFromString(
                InAppMetaResponse.serializer(),
                """{"min_delay_btw_inapps": 60, "fc_settings": {"a_c": {"max": 3, "unit": "week", "period": 1}}}"""
            )
        }
        assertThrows(Exception::class.java) {
            // This body has campaigns but no min_delay_btw_inapps, and it is refused, so that
            // field is required.
            payloadParserJsonSerializer.decodeFromString(InAppMetaResponse.serializer(), """{"campaigns": []}""")
        }
    }

    @Test
    fun frequencyDataAddsUpFieldByFieldAndIsSyncedOnlyWhenSomethingWasCounted() {
        val a = FrequencyData(1, 2, 3, 4, 5, 6)
        val b = FrequencyData(10, 20, 30, 40, 50, 60)
        // Each field adds to the matching one: 1 + 10 = 11 through 6 + 60 = 66.
        assertEquals(FrequencyData(11, 22, 33, 44, 55, 66), a + b)
        // Adding FrequencyData() changes nothing, so its defaults act as zero.
        assertEquals(a, a + FrequencyData())

        fun json(text: String) = Json.parseToJsonElement(text).jsonObject
        assertFalse(json("{}").shouldSyncFrequencyCappingData())
        // Empty entries and zero counts don't count; "7" with a_c 0 is the same as nothing.
        assertFalse(json("""{"0": {}, "7": {"a_c": 0}}""").shouldSyncFrequencyCappingData())
        // One positive count under any key is enough, here any_t 1 under "3".
        assertTrue(json("""{"0": {}, "3": {"any_t": 1}}""").shouldSyncFrequencyCappingData())
    }
}
