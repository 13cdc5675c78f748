/*
 * Collects the settings an instance starts with. appId is the only constructor argument, and every
 * other setting is a mutable property starting at its type's default config. Serialization goes
 * through InitConfigSerializer instead of generated code, so a new property is written only if
 * that serializer handles it.
 */
package com.moengage.core.internal.initialisation

import com.moengage.core.DataCenter
import com.moengage.core.config.CardConfig
import com.moengage.core.config.DataSyncConfig
import com.moengage.core.config.InAppConfig
import com.moengage.core.config.LogConfig
import com.moengage.core.config.MoEngageEnvironmentConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.config.ProjectConfig
import com.moengage.core.config.PushConfig
import com.moengage.core.config.RttConfig
import com.moengage.core.config.StorageSecurityConfig
import com.moengage.core.config.TrackingOptOutConfig
import com.moengage.core.config.UserRegistrationConfig
import com.moengage.core.internal.model.initialisation.InitialisationConfigSource
import com.moengage.core.internal.serializers.InitConfigSerializer
import com.moengage.core.model.IntegrationPartner
import kotlinx.serialization.Serializable

/**
 * Everything an SDK instance is initialised with.
 */
@Serializable(with = InitConfigSerializer::class)
class InitConfig(var appId: String) {
    /**
     * Data center 1 unless the app sets another.
     */
    var dataCenter: DataCenter = DataCenter.DATA_CENTER_1
    var cardConfig: CardConfig = CardConfig.defaultConfig()
    var push: PushConfig = PushConfig.defaultConfig()
    var log: LogConfig = LogConfig.defaultConfig()
    var trackingOptOut: TrackingOptOutConfig = TrackingOptOutConfig.defaultConfig()
    var rtt: RttConfig = RttConfig.defaultConfig()
    var inApp: InAppConfig = InAppConfig.defaultConfig()
    var dataSync: DataSyncConfig = DataSyncConfig.defaultConfig()
    /**
     * Null when no integration partner drives the instance; it is the only setting with no default
     * config object.
     */
    var integrationPartner: IntegrationPartner? = null
    var storageSecurityConfig: StorageSecurityConfig = StorageSecurityConfig.defaultConfig()
    var networkRequestConfig: NetworkRequestConfig = NetworkRequestConfig.defaultConfig()
    var userRegistrationConfig: UserRegistrationConfig = UserRegistrationConfig.defaultConfig()
    var environmentConfig: MoEngageEnvironmentConfig = MoEngageEnvironmentConfig.defaultConfig()
    /**
     * Starts as CODE; whoever builds the config another way must set it.
     */
    var source: InitialisationConfigSource = InitialisationConfigSource.CODE
    var projectConfig: ProjectConfig = ProjectConfig.defaultConfig()
}
