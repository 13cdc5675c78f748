package com.moengage.core.internal.listeners

import android.content.Context

/**
 * Called when the app goes to the background.
 */
interface AppBackgroundListenerInternal {
    /**
     * Called with the application context after the last started activity stops.
     */
    fun onAppBackground(context: Context)
}
