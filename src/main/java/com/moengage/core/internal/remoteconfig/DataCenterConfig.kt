/*
 * Carries a single nullable host string for data-center configuration.
 */
package com.moengage.core.internal.remoteconfig

internal data class DataCenterConfig(val host: String?)
