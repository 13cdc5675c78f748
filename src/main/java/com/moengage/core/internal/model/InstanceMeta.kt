package com.moengage.core.internal.model

/**
 * @param instanceId the workspace (app) id the instance is registered under.
 */
data class InstanceMeta(
    val instanceId: String,
    val isDefaultInstance: Boolean,
    val isTestEnvironment: Boolean
)
