package com.moengage.core.internal.model.initialisation

import kotlinx.serialization.Serializable

/**
 * Where an instance's [com.moengage.core.internal.initialisation.InitConfig] came from.
 */
@Serializable
enum class InitialisationConfigSource {
    CODE,
    /**
     * Read from a configuration file rather than passed in code.
     */
    FILE
}
