package com.moengage.core

import com.moengage.core.internal.lifecycle.LifecycleManager

/**
 * Reads process-wide state, not the state of any single SDK instance.
 */
object MoEAppStateHelper {

    /**
     * True when no activity of the app is started.
     */
    fun isAppBackground(): Boolean = !LifecycleManager.isAppForeground
}
