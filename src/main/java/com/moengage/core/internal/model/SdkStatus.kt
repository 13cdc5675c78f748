/*
 * A value class with one flag, compared by that flag's value.
 */
package com.moengage.core.internal.model

data class SdkStatus(val isEnabled: Boolean)
