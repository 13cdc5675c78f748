/*
 * Serializable device kinds: mobile, tablet or TV.
 */
package com.moengage.core.internal.model

import kotlinx.serialization.Serializable

@Serializable
enum class DeviceType {
    MOBILE,
    TABLET,
    TV
}
