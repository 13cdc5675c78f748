/*
 * Two states the SDK can be in: enabled or disabled.
 */
package com.moengage.core.model

enum class SdkState {
    ENABLED,
    DISABLED
}
