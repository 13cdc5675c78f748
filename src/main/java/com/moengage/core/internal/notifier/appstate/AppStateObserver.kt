/*
 * Receives each app state change, wrapped in AppStateData with its Data.
 */
package com.moengage.core.internal.notifier.appstate

interface AppStateObserver {
    fun onStateChange(data: AppStateData)
}
