/*
 * Keeps the stored map of user identifiers for one SDK instance in step with identify calls,
 * tracked user attributes, alias changes and remote config. identifyUser and
 * onUserAttributeTracked pass incoming identifiers to updateIdentity. It drops blanks and compares
 * them with the repository's stored map. On a change it batches pending data, saves the old map as
 * the previous identity, stores the merged map, notifies listeners and starts a report sync.
 * onAliasTracked replaces uid directly, and onRemoteConfigUpdate copies the stored unique id into
 * the map once uid becomes a configured identity.
 */
package com.moengage.core.internal.data.userattributes

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.data.BACKEND_NAME_MAPPER
import com.moengage.core.internal.data.getDataType
import com.moengage.core.internal.data.isDataTrackingEnabled
import com.moengage.core.internal.data.isPortfolioLevelAttribute
import com.moengage.core.internal.data.reports.ReportSyncTriggerPoint
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.model.DataTypes
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.logging.LogData
import com.moengage.core.internal.notifier.Notifier
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Keeps no identifier state of its own; every read and write of identifiers goes through the
 * repository returned for sdkInstance.
 */
internal class UserIdentityHandler(private val sdkInstance: SdkInstance) {
    private val tag = "Core_UserIdentityHandler"

    fun identifyUser(context: Context, identity: Map<String, String>) {
        sdkInstance.logger.log(LogLevel.DEBUG, logData = {
            listOf(LogData("identifiers", Json.encodeToString(identity)))
        }) { "$tag identifyUser() : Identifying user with identifiers: " }
        // When tracking is disabled nothing is stored, not even uid.
        if (!context.isDataTrackingEnabled(sdkInstance)) {
            sdkInstance.logger.log {
                "$tag identifyUser(): Data tracking is disabled, Cannot set user identity"
            }
            return
        }
        // With a non-blank project id, every identifier except uid is dropped. For example, {"uid"
        // to "u1", "k" to "v"} becomes {"uid" to "u1"}, and a map without uid stores nothing at
        // all.
        if (sdkInstance.initConfig.projectConfig.projectId.isNotBlank()) {
            sdkInstance.logger.log {
                "$tag updateIdentifier(): filtering identifiers due to project configuration"
            }
            val uid = identity["uid"]
            if (uid != null) {
                sdkInstance.logger.log {
                    "$tag updateIdentifier(): tracking uid"
                }
                updateIdentity(context, mapOf("uid" to uid))
            }
            return
        }
        updateIdentity(context, identity)
    }

    /**
     * trackAttribute lets the caller record the attribute itself only after the identity decision
     * has been made. It is not called when a portfolio-level attribute is rejected.
     */
    fun onUserAttributeTracked(
        context: Context,
        attribute: Attribute,
        trackAttribute: () -> Unit = {},
    ) {
        sdkInstance.logger.log { "$tag onUserAttributeTracked(): $attribute" }
        // The mapped backend name, or the raw name when unmapped, is the key checked and stored,
        // so it must match the names used in the remote identities list.
        val backendName = BACKEND_NAME_MAPPER[attribute.name] ?: attribute.name
        if (attribute.isPortfolioLevelAttribute() && backendName != "uid") {
            sdkInstance.logger.log(LogLevel.WARN) {
                "$tag onUserAttributeTracked(): ${attribute.name} can't be tracked as identifier at portfolio level"
            }
            return
        }
        // Any value type is turned into a string with toString before it is stored as an
        // identifier.
        updateIdentity(context, mapOf(backendName to attribute.value.toString()), trackAttribute)
    }

    /**
     * trackAttribute runs on the empty, already-present, first-set and merge paths. Where identity
     * is stored, it runs after the store. It does not run if an exception is thrown before it is
     * reached.
     */
    internal fun updateIdentity(
        context: Context,
        incomingIdentity: Map<String, String>,
        trackAttribute: () -> Unit = {},
    ) {
        // Every failure is logged and swallowed, so callers never see an exception and the stored
        // identity may be left as it was.
        try {
            sdkInstance.logger.log {
                "$tag updateIdentifier() : incoming identifiers: $incomingIdentity"
            }
            val coreRepository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            val storedIdentifiers = coreRepository.getUserIdentity()
            sdkInstance.logger.log(LogLevel.DEBUG, logData = {
                listOf(LogData("storedIdentifiers", Json.encodeToString(storedIdentifiers)))
            }) { "$tag updateIdentifier() : stored identifiers:$storedIdentifiers" }

            //remove incoming empty keys
            val filteredIncoming = incomingIdentity.filterKeys { it.isNotBlank() }
                //remove values that are empty
                .filterValues { it.isNotBlank() }

            // After filtering, input such as {"" to "x", "k" to " "} is empty. The attribute is
            // still tracked, but storage is not touched.
            if (filteredIncoming.isEmpty()) {
                sdkInstance.logger.log {
                    "$tag updateIdentifier() : No identifiers to update."
                }
                trackAttribute()
                return
            }
            // Null means no identity was ever stored. The incoming map is stored as it is, and no
            // previous identity is written.
            if (storedIdentifiers == null) {
                sdkInstance.logger.log {
                    "$tag updateIdentifier() : No identifiers set earlier."
                }
                ReportsManager.batchData(context, sdkInstance)
                coreRepository.storeUserIdentity(filteredIncoming)
                // uid is also kept as the unique id, which onRemoteConfigUpdate later reads to
                // fill uid back in.
                filteredIncoming["uid"]?.let { uid ->
                    coreRepository.storeUserAttributeUniqueId(uid)
                }
                trackAttribute()
                // A first set notifies through onUserIdentitySet; later changes use
                // onUserIdentityUpdated with both maps.
                Notifier.onUserIdentitySet(sdkInstance, filteredIncoming)
                ReportsManager.createBatchAndAsyncServerSync(
                    context, sdkInstance, ReportSyncTriggerPoint.USER_IDENTIFIER_SET_OR_UPDATE, true
                )
                return
            }
            // if all identifiers are already present in the same combination, then do exit
            if (filteredIncoming.isEmpty()
                || filteredIncoming.all { storedIdentifiers[it.key] == it.value }
            ) {
                // For example, with stored {"uid" to "u1", "k" to "v"} and incoming {"uid" to
                // "u1"}, every key matches, so nothing is batched or written.
                trackAttribute()
                sdkInstance.logger.log {
                    "$tag updateIdentity() : All the set identities are already present, nothing to process"
                }
                return
            }
            if (storedIdentifiers == filteredIncoming) {
                return
            }
            sdkInstance.logger.log {
                "$tag updateIdentity() : Identity will batch existing data and update identity."
            }
            // Pending data is batched before the previous identity is saved and the new one is
            // written.
            ReportsManager.batchData(context, sdkInstance)
            coreRepository.storePreviousUserIdentity(storedIdentifiers)

            // Incoming values win on matching keys, and stored keys missing from the input are
            // kept. For example, stored {"uid" to "u1", "k" to "a"} and incoming {"uid" to "u2"}
            // give {"uid" to "u2", "k" to "a"}, while the previous identity stays {"uid" to "u1",
            // "k" to "a"}.
            val updatedIdentifiers = buildMap<String, String> {
                putAll(storedIdentifiers)
                putAll(filteredIncoming)
            }
            sdkInstance.logger.log(LogLevel.DEBUG, logData = {
                listOf(LogData("updatedIdentifiers", Json.encodeToString(updatedIdentifiers)))
            }) { "$tag updateIdentifier() : update identifiers:$updatedIdentifiers" }
            sdkInstance.logger.log {
                "$tag updateIdentifier() : Merged identifiers: $updatedIdentifiers"
            }
            coreRepository.storeUserIdentity(updatedIdentifiers)
            filteredIncoming["uid"]?.let { uid ->
                coreRepository.storeUserAttributeUniqueId(uid)
            }
            trackAttribute()
            Notifier.onUserIdentityUpdated(sdkInstance, updatedIdentifiers, storedIdentifiers)
            ReportsManager.createBatchAndAsyncServerSync(
                context, sdkInstance, ReportSyncTriggerPoint.USER_IDENTIFIER_SET_OR_UPDATE, true
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag updateIdentifier() : " }
        }
    }

    /**
     * Unlike updateIdentity, this path has no blank filtering, no tracking check and no equality
     * check. It always batches and rewrites, even when alias equals currentUid, and it sends no
     * listener notification.
     */
    fun onAliasTracked(context: Context, currentUid: String, alias: String) {
        try {
            // UID present in storage is old and alias is the new one.
            sdkInstance.logger.log {
                "$tag onAliasTracked() : Current UID: $currentUid, Alias: $alias"
            }
            val coreRepository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            // create a batch of all the existing data
            ReportsManager.batchData(context, sdkInstance)
            // With nothing stored, this starts from an empty map, so the result is just {"uid" to
            // alias}.
            coreRepository.getUserIdentity().orEmpty().let {
                val updatedIdentifiers = buildMap<String, String> {
                    putAll(it)
                    put("uid", alias)
                }
                sdkInstance.logger.log {
                    "$tag onAliasTracked() : Updated Identifiers: $updatedIdentifiers"
                }
                coreRepository.storeUserIdentity(updatedIdentifiers)

                // The previous identity takes its uid from currentUid, not from whatever uid the
                // stored map held.
                val previousIdentifiers = buildMap<String, String> {
                    putAll(it)
                    put("uid", currentUid)
                }
                sdkInstance.logger.log {
                    "$tag onAliasTracked() : Previous Identifiers: $previousIdentifiers"
                }
                coreRepository.storePreviousUserIdentity(previousIdentifiers)
                // The alias also replaces the unique id, so a later remote config copy uses the
                // new value.
                coreRepository.storeUserAttributeUniqueId(alias)
                ReportsManager.createBatchAndAsyncServerSync(
                    context, sdkInstance, ReportSyncTriggerPoint.USER_IDENTIFIER_SET_OR_UPDATE, true
                )
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onAliasTracked() : " }
        }
    }

    /**
     * Only fills in a missing uid. It does not batch, notify or sync, so the change is stored
     * without a report trigger.
     */
    fun onRemoteConfigUpdate(context: Context) {
        try {
            sdkInstance.logger.log {
                "$tag onRemoteConfigUpdate() : "
            }
            if (sdkInstance.remoteConfig.dataTrackingConfig.identities.isEmpty()) {
                sdkInstance.logger.log {
                    "$tag onRemoteConfigUpdate() : No identifiers to update."
                }
                return
            }

            if (!sdkInstance.remoteConfig.dataTrackingConfig.identities.contains("uid")) {
                sdkInstance.logger.log {
                    "$tag onRemoteConfigUpdate() : uid is not an identifier, nothing to copy."
                }
                return
            }
            val coreRepository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            val uid = coreRepository.getUserAttributeUniqueId()
            // isNullOrEmpty lets a whitespace-only unique id through, and it would then be copied
            // as uid.
            if (uid.isNullOrEmpty()) {
                sdkInstance.logger.log {
                    "$tag onRemoteConfigUpdate() : USER_ATTRIBUTE_UNIQUE_ID is null or blank, nothing to copy"
                }
                return
            }

            val storedIdentifiers = coreRepository.getUserIdentity().orEmpty()
            // An existing uid is never overwritten here, even when it differs from the stored
            // unique id.
            if (storedIdentifiers.containsKey("uid")) {
                sdkInstance.logger.log {
                    "$tag onRemoteConfigUpdate() : uid already present in stored identifiers, nothing to copy."
                }
                return
            }

            val updatedIdentifiers = buildMap<String, String> {
                putAll(storedIdentifiers)
                put("uid", uid)
            }
            coreRepository.storeUserIdentity(updatedIdentifiers)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onRemoteConfigUpdate() : " }
        }
    }

    /**
     * Only string-typed values can be identities. The check uses the same backend-name mapping as
     * onUserAttributeTracked, so an attribute matches when either its mapped name or its raw name
     * is listed.
     */
    fun isUserAttributeAnIdentity(attribute: Attribute): Boolean {
        if (attribute.value.getDataType() != DataTypes.STRING) return false
        val backendName = BACKEND_NAME_MAPPER[attribute.name] ?: attribute.name
        return sdkInstance.remoteConfig.dataTrackingConfig.identities.contains(backendName)
    }
}
