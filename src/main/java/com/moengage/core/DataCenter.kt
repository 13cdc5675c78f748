package com.moengage.core

import kotlinx.serialization.Serializable

/**
 * The data center an account's data lives in; the host itself comes from the network request
 * config's domain config.
 */
@Serializable
enum class DataCenter {
    /**
     * Serialized by constant name, so renaming one changes the encoded form.
     */
    DATA_CENTER_1,
    DATA_CENTER_2,
    DATA_CENTER_3,
    DATA_CENTER_4,
    DATA_CENTER_5
}
