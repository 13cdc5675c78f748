package com.moengage.core.internal.model.database.entity

/**
 * A row of CUSTOM_DEVICE_ATTRIBUTES; syncStatus is 0 while pending and 1 once synced.
 */
internal data class DeviceAttributeEntity(
    val attributeName: String,
    val attributeValue: String,
    val trackedTime: Long,
    val syncStatus: Int
)
