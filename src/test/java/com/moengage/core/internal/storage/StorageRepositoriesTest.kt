/*
 * Tests the local repositories under Robolectric. It covers the data repository's feature usage
 * and device attributes, the crash tracker repository, and the main repository's events, batches
 * and user data. Each repository is built from the data accessor that StorageProvider keeps per
 * instance, and every instance gets a unique app id that tearDown uses to drop those accessors.
 * The tests check ordering, upserts, expiry arithmetic and encryption by reading values back
 * through the repositories or straight from the accessor.
 */
package com.moengage.core.internal.storage

import android.content.Context
import com.moengage.core.config.StorageEncryptionConfig
import com.moengage.core.config.StorageSecurityConfig
import com.moengage.core.internal.exception.CryptographyFailedException
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.entity.CrashDataEntity
import com.moengage.core.internal.model.database.entity.DeviceAttributeEntity
import com.moengage.core.internal.model.database.entity.SyncedCrashEntity
import com.moengage.core.internal.model.remoteconfig.RemoteConfig
import com.moengage.core.internal.repository.local.CrashTrackerLocalRepositoryImpl
import com.moengage.core.internal.repository.local.DataLocalRepositoryImpl
import com.moengage.core.internal.repository.local.LocalRepositoryImpl
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageRepositoriesTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val instances = mutableListOf<String>()

    /**
     * The id combines the list size with nanoTime so each instance has its own storage, and it is
     * recorded for tearDown. encrypted sets storage encryption in the InitConfig.
     */
    private fun sdkInstance(encrypted: Boolean = false): SdkInstance {
        val id = "app_${instances.size}_${System.nanoTime()}"
        instances.add(id)
        val initConfig = InitConfig(id).apply {
            storageSecurityConfig = StorageSecurityConfig(StorageEncryptionConfig(encrypted))
        }
        return SdkInstance(InstanceMeta(id, true, false), initConfig, RemoteConfig())
    }

    private fun dataRepository(sdk: SdkInstance) =
        DataLocalRepositoryImpl(context, StorageProvider.getDataAccessorForInstance(context, sdk), sdk)

    /**
     * Removes each accessor StorageProvider created for these instances, so cached storage does
     * not survive into later tests.
     */
    @After
    fun tearDown() = instances.forEach { StorageProvider.removeDataAccessorForInstance(it) }

    @Test
    fun featureUsageIsStoredWithItsSyncVersionAndBadJsonReadsEmpty() {
        val sdk = sdkInstance()
        val repository = dataRepository(sdk)
        // Before anything is stored, the sync version reads -1.
        assertEquals(-1, repository.getUsageMetaDataSyncVersion())
        repository.storeUsageMetaDataSyncVersion(130000)
        repository.saveFeatureUsageInfo(mapOf("cards" to "1", "inapp" to "2"))
        assertEquals(130000, repository.getUsageMetaDataSyncVersion())
        assertEquals(mapOf("cards" to "1", "inapp" to "2"), repository.getFeatureUsageInfo())

        // Writes malformed JSON straight into the preference key that usage is read from. The read
        // then returns an empty map instead of failing.
        StorageProvider.getDataAccessorForInstance(context, sdk).preference.putString("core_feature_usage", "{bad")
        assertEquals(emptyMap<String, String>(), repository.getFeatureUsageInfo())
    }

    @Test
    fun deviceAttributesUpsertByNameAndPendingOnesAreReadOldestFirst() {
        val repository = dataRepository(sdkInstance())
        assertFalse(repository.hasCustomSyncPendingDeviceAttributes())
        // The arguments are name, value, time and a flag where 1 is synced and 0 is pending,
        // matching the names used in the expiry test.
        repository.saveDeviceAttribute(DeviceAttributeEntity("b", "1", 200, 0))
        repository.saveDeviceAttribute(DeviceAttributeEntity("a", "1", 100, 0))
        // Saving "b" again replaces its row instead of adding one, so "b" now holds "2" at time
        // 300 and is synced. Only "a" is left pending.
        repository.saveDeviceAttribute(DeviceAttributeEntity("b", "2", 300, 1))

        assertEquals(DeviceAttributeEntity("b", "2", 300, 1), repository.getDeviceAttribute("b"))
        assertEquals(listOf(DeviceAttributeEntity("a", "1", 100, 0)), repository.getSyncPendingDeviceAttributes(10))
        repository.saveDeviceAttribute(DeviceAttributeEntity("c", "1", 50, 0))
        // "c" has the lowest time (50), so it comes first, and a limit of 1 returns only "c".
        assertEquals(listOf("c"), repository.getSyncPendingDeviceAttributes(1).map { it.attributeName })
        assertTrue(repository.hasCustomSyncPendingDeviceAttributes())
        // Three distinct names remain after the upsert, so three rows are deleted.
        assertEquals(3, repository.deleteAllDeviceAttributes())
        assertNull(repository.getDeviceAttribute("a"))
    }

    @Test
    fun onlySyncedDeviceAttributesOlderThanTheCacheTimeExpire() {
        val repository = dataRepository(sdkInstance())
        // Cache time is 86400 s by default: at 100,000,000 ms the expiry is 13,600,000 ms.
        repository.saveDeviceAttribute(DeviceAttributeEntity("oldSynced", "v", 13_599_999, 1))
        repository.saveDeviceAttribute(DeviceAttributeEntity("newSynced", "v", 13_600_000, 1))
        repository.saveDeviceAttribute(DeviceAttributeEntity("oldPending", "v", 1, 0))

        // The cutoff is strict: 13,599,999 is deleted and 13,600,000 stays. The pending row at
        // time 1 also stays, because only synced rows expire.
        assertEquals(1, repository.deleteExpiredCachedDeviceAttributes(100_000_000))
        assertNull(repository.getDeviceAttribute("oldSynced"))
        assertEquals("v", repository.getDeviceAttribute("newSynced")?.attributeValue)
        assertEquals("v", repository.getDeviceAttribute("oldPending")?.attributeValue)
    }

    @Test
    fun encryptedDeviceAttributeValuesReadBackAndAValueTheModuleCannotDecryptFails() {
        val sdk = sdkInstance(encrypted = true)
        val repository = dataRepository(sdk)
        repository.saveDeviceAttribute(DeviceAttributeEntity("a", "secret", 100, 0))
        assertEquals("secret", repository.getDeviceAttribute("a")?.attributeValue)
        // Reads the raw column to show that the stored value differs from the plaintext, meaning
        // it was encrypted on write.
        val cursor = StorageProvider.getDataAccessorForInstance(context, sdk).dbAdapter
            .query("CUSTOM_DEVICE_ATTRIBUTES", QueryParams(arrayOf("value")))!!
        assertNotEquals("secret", cursor.use { it.moveToFirst(); it.getString(0) })
        // A value that is not the module's ciphertext surfaces as the module's failure.
        assertThrows(CryptographyFailedException::class.java) { context.decryptValueIfRequired(sdk, "secret") }
    }

    @Test
    fun crashesAreStoredReadOldestFirstAndDeleted() {
        val sdk = sdkInstance()
        val repository = CrashTrackerLocalRepositoryImpl(context, StorageProvider.getDataAccessorForInstance(context, sdk), sdk)
        // The later crash is saved first, so getting "early" back below shows that reads follow
        // time rather than insertion order.
        assertTrue(repository.saveCrashData(CrashDataEntity(trace = "late", time = 20, crashId = 2)))
        assertTrue(repository.saveCrashData(CrashDataEntity(trace = "early", time = 10, crashId = 5)))
        assertTrue(repository.isCrashDataSaved("late"))
        assertFalse(repository.isCrashDataSaved("other"))

        val oldest = repository.getCrashData(1).single()
        assertEquals("early" to 5, oldest.crashStackTrace to oldest.crashCount)
        // Deletion goes by row id, so the rebuilt entity needs oldest.id; exactly one row is
        // removed.
        assertEquals(1, repository.deleteCrashData(listOf(CrashDataEntity(oldest.id, "early", 10, 5))))
        assertEquals(listOf("late"), repository.getCrashData(10).map { it.crashStackTrace })
        assertTrue(repository.deleteAllCrashData())
        assertTrue(repository.getCrashData(10).isEmpty())

        // Synced crashes expire once synced_time <= now - cache duration (7 days by default).
        val week = 7 * 24 * 3600 * 1000L
        repository.saveSyncedCrashData(SyncedCrashEntity("h1", 1000))
        repository.saveSyncedCrashData(SyncedCrashEntity("h2", 1001))
        assertTrue(repository.deleteExpiredSyncedCrashes(week + 1000))
        assertFalse(repository.isCrashSynced("h1"))
        assertTrue(repository.isCrashSynced("h2"))
        assertTrue(repository.deleteAllSyncedCrashes())
        assertFalse(repository.isCrashSynced("h2"))
    }

    @Test
    fun eventsBecomeBatchesAndLogoutKeepsOnlyTheDeviceId() {
        val sdk = sdkInstance()
        val repository = LocalRepositoryImpl(context, StorageProvider.getDataAccessorForInstance(context, sdk), sdk)
        repository.addEvent(Event("first", JSONObject(), true, 1))
        repository.addEvent(Event("second", JSONObject(), true, 2))
        // Events are stored as data points with the event name under "N" in their details, and a
        // limit of 1 returns the oldest.
        val points = repository.getDataPoints(1)
        assertEquals("first", JSONObject(points.single().details).getString("N"))
        assertEquals(1, repository.deleteDataPoints(points))
        assertEquals(listOf(2L), repository.getDataPoints(10).map { it.time })

        // The batch payload is read back exactly as written, and deleting it reports one row
        // removed.
        repository.writeBatch("{\"b\":1}")
        val batch = repository.getBatchedData(10).single()
        assertEquals("{\"b\":1}", batch.payload)
        assertEquals(1, repository.deleteBatch(batch))

        repository.storeUserIdentity(mapOf("uid" to "u1"))
        val deviceId = repository.getDeviceUniqueId()
        val userId = repository.getCurrentUserId()
        // The current user id stays the same between reads until user data is cleared.
        assertEquals(userId, repository.getCurrentUserId())
        // Clearing removes the identity and pending data points. It keeps the device id and
        // produces a new current user id.
        repository.clearUserData()
        assertNull(repository.getUserIdentity())
        assertTrue(repository.getDataPoints(10).isEmpty())
        assertEquals(deviceId, repository.getDeviceUniqueId())
        assertNotEquals(userId, repository.getCurrentUserId())
    }
}
