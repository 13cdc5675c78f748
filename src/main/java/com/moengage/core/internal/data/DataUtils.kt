package com.moengage.core.internal.data

import android.content.Context
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.model.AttributeType
import com.moengage.core.internal.model.DataTypes
import com.moengage.core.internal.model.SdkInstance
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The backend names of the attributes the app tracks under the SDK's own names.
 */
internal val BACKEND_NAME_MAPPER: Map<String, String> = mapOf(
    "USER_ATTRIBUTE_UNIQUE_ID" to "uid",
    "USER_ATTRIBUTE_USER_EMAIL" to "u_em",
    "USER_ATTRIBUTE_USER_MOBILE" to "u_mb",
    "USER_ATTRIBUTE_USER_NAME" to "u_n",
    "USER_ATTRIBUTE_USER_FIRST_NAME" to "u_fn",
    "USER_ATTRIBUTE_USER_LAST_NAME" to "u_ln"
)

/**
 * Number covers Int, Long, Double and the like; any other type, such as a collection, is OTHER.
 */
internal fun Any.getDataType(): DataTypes = when (this) {
    is String -> DataTypes.STRING
    is Number -> DataTypes.NUMBER
    is Boolean -> DataTypes.BOOLEAN
    else -> DataTypes.OTHER
}

internal fun Attribute.isPortfolioLevelAttribute(): Boolean = attributeType == AttributeType.PORTFOLIO

internal fun Context.isDataTrackingEnabled(sdkInstance: SdkInstance): Boolean =
    !CoreInstanceProvider.getRepositoryForInstance(this, sdkInstance).isDataTrackingOptedOut()

/**
 * A user is identified once a unique id or an identity is stored.
 */
internal fun isUserIdentified(context: Context, sdkInstance: SdkInstance): Boolean {
    val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
    // A blank unique id does not count, while any non-empty identity does.
    return !repository.getUserAttributeUniqueId().isNullOrBlank() || !repository.getUserIdentity().isNullOrEmpty()
}

/**
 * Usage metadata is sent once per SDK version.
 */
internal fun shouldTrackUsageMetaData(lastSyncVersion: Int, currentVersion: Int): Boolean =
    lastSyncVersion != currentVersion

/**
 * The identifiers block of a request: the identities, with the unique id under "uid" when the
 * identities lack it.
 */
internal fun getIdentityJson(uniqueId: String?, identities: Map<String, String>, extra: Map<String, String>?): JsonObject =
    buildJsonObject {
        // Order matters: identities go first, and extra entries go last, so they overwrite earlier
        // keys.
        identities.forEach { (key, value) -> put(key, JsonPrimitive(value)) }
        // The unique id only fills a missing uid; e.g. uniqueId "a" with identities {uid: "b"}
        // keeps uid "b".
        if (!uniqueId.isNullOrBlank() && !identities.containsKey("uid")) put("uid", JsonPrimitive(uniqueId))
        extra?.forEach { (key, value) -> put(key, JsonPrimitive(value)) }
    }
