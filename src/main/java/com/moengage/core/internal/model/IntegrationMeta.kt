package com.moengage.core.internal.model

import kotlinx.serialization.Serializable

/**
 * A partner integration that drives an instance, sent with each report batch.
 */
@Serializable
data class IntegrationMeta(val integrationType: String, val integrationVersion: String)
