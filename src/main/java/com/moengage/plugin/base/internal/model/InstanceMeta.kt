package com.moengage.plugin.base.internal.model

/**
 * The SDK instance a hybrid framework's payload is meant for.
 */
internal data class InstanceMeta(val appId: String)
