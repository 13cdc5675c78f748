package com.moengage.core.internal.system

/**
 * The platform's resources the SDK uses.
 */
interface SystemResources {
    val mainThreadHandler: MainThreadHandler
}
