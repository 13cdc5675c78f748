package com.moengage.core.internal.model.remoteconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The configuration the backend gives an account; unset keys keep their defaults.
 */
@Serializable
data class RemoteConfig(
    @SerialName("app_enabled")
    private val appEnabled: Boolean = true,
    /** Seconds between two config syncs. */
    @SerialName("sync_interval")
    val syncInterval: Long = 3600,
    @SerialName("modules")
    val moduleStatus: ModuleStatus = ModuleStatus(),
    @SerialName("data_tracking")
    val dataTrackingConfig: DataTrackingConfig = DataTrackingConfig(),
    @SerialName("crash_tracker")
    val crashTrackerConfig: CrashTrackerConfig = CrashTrackerConfig()
) {
    /**
     * The flag is private, so callers read it only through this method.
     */
    fun isAppEnabled(): Boolean = appEnabled
}

/**
 * Modules the backend leaves out stay enabled.
 */
@Serializable
data class ModuleStatus(
    @SerialName("cards")
    val isCardsEnabled: Boolean = true,
    @SerialName("inapp")
    val isInAppEnabled: Boolean = true
)

/**
 * The default cache time of 86400 seconds is one day.
 */
@Serializable
data class DataTrackingConfig(
    /** Backend names of the attributes that identify a user. */
    val identities: Set<String> = emptySet(),
    /** Seconds a synced device attribute stays cached. */
    @SerialName("user_attribute_cache_time")
    val userAttributeCacheTime: Long = 86400
)

/**
 * The default is 7 * 24 * 3600 * 1000 = 604,800,000 ms, seven days; the trailing L makes the last
 * step a Long multiply.
 */
@Serializable
data class CrashTrackerConfig(
    /** Milliseconds a tracked crash stays cached. */
    @SerialName("cache_duration")
    val cacheDuration: Long = 7 * 24 * 3600 * 1000L
)
