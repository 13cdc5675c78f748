package com.moengage.core.config

import kotlinx.serialization.Serializable

/**
 * Base configuration with required keys to be able to initialize the SDK
 *
 * @param projectId [String] App identifier of the application.
 * */
@Serializable
data class ProjectConfig(val projectId: String) {

    companion object {

        fun defaultConfig() = ProjectConfig("")
    }
}
