/*
 * Checks both encryption settings through the public card and analytics helpers. With storage
 * encryption on, a card still syncs, shows and clicks normally, but its stored campaign payload no
 * longer contains the card's readable text. With network encryption on, a tracked event still
 * reaches the backend, yet every recorded request body fails to parse as a JSON object. Starting,
 * seeding cards, foregrounding and draining come from CardsTestBase and the backend helpers.
 */
package com.moengage.core

import android.app.Activity
import com.moengage.cards.core.CardsTestBase
import com.moengage.cards.core.MoECardHelper
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.config.DomainConfig
import com.moengage.core.config.NetworkDataSecurityConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.config.StorageEncryptionConfig
import com.moengage.core.config.StorageSecurityConfig
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.storage.StorageProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Base64

/** Job C7: storage and network data encryption through the security module (stand-in in stubs/). */
@RunWith(RobolectricTestRunner::class)
class EncryptionTest : CardsTestBase() {

    @Test
    fun c7_withStorageEncryptionCardsWorkAndTheirPayloadsAreStoredEncrypted() {
        // Seeds one card, c1, and turns storage encryption on for this instance only.
        val sdk = start("c7-storage", card("c1")) { storageSecurityConfig = StorageSecurityConfig(StorageEncryptionConfig(true)) }
        foreground(sdk)
        val card = MoECardHelper.getCardsForCategory(application, "Offers", "c7-storage").cards.single()
        MoECardHelper.cardShown(application, card, "c7-storage")
        MoECardHelper.cardClicked(application, card, 2, "c7-storage")
        drain(sdk)
        val state = MoECardHelper.getCardsInfo(application, "c7-storage").cards.single().metaData.campaignState
        // After the drain, the card's campaign state shows exactly one local show and a click.
        assertEquals(1L to true, state.localShowCount to state.isClicked)

        // Queries the campaign_payload column of the CARDS table directly through the database
        // adapter, to see what is actually stored.
        val cursor = StorageProvider.getDataAccessorForInstance(application, sdk).dbAdapter
            .query("CARDS", QueryParams(arrayOf("campaign_payload")))!!
        // Collects the first column of each row until moveToNext returns false; use closes the
        // cursor afterwards.
        val payloads = cursor.use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }
        assertEquals(1, payloads.size)
        // The plain text "Card c1" must not appear anywhere in the stored payload.
        assertFalse(payloads.single().contains("Card c1"))
    }

    @Test
    fun c7_withNetworkEncryptionBodiesGoOutEncryptedAndReachTheBackend() {
        // A 32-byte key of the bytes 0 to 31, encoded in Base64. The same key goes to the backend
        // and to the SDK's network config, so the backend can read what the SDK encrypts.
        val key = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })
        backend.setNetworkKey("c7-network", key)
        val sdk = backend.startInstance("c7-network") {
            networkRequestConfig = NetworkRequestConfig(NetworkDataSecurityConfig(true, "", key), domainConfig = DomainConfig(backend.domain))
        }
        MoEAnalyticsHelper.trackEvent(application, "Purchased", Properties(), "c7-network")
        // Foreground followed by background triggers the batch upload.
        Robolectric.buildActivity(Activity::class.java).setup().stop()
        sdk.drain()

        assertTrue(backend.trackedEvents("c7-network").any { it["N"]!!.jsonPrimitive.content == "Purchased" })
        val bodies = backend.app("c7-network").encryptedBodies
        // Requires at least one recorded body, and requires that none of them parses as a JSON
        // object.
        assertTrue(bodies.isNotEmpty() && bodies.none { runCatching { Json.parseToJsonElement(it).jsonObject }.isSuccess })
    }
}
