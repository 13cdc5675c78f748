package com.moengage.core.internal.system

/**
 * Android-specific implementation of SystemResources.
 * Provides Android-specific implementations of system components such as MainThreadHandler.
 * The main thread handler is created lazily on first access.
 */
class AndroidSystemResources : SystemResources {

    /**
     * Lazy, so the Handler is built on first access. Later reads get the same handler.
     */
    override val mainThreadHandler: MainThreadHandler by lazy { AndroidMainThreadHandler() }
}
