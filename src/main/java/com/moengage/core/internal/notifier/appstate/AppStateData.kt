package com.moengage.core.internal.notifier.appstate

import com.moengage.core.internal.collection.Data
import com.moengage.core.internal.notifier.BaseData

/**
 * App state changes come from the lifecycle callbacks on the main thread, so observers do their
 * work off it.
 */
class AppStateData(val state: AppState, data: Data) : BaseData(true, data) {
    /**
     * Prints the state and data only; async handling is always true here.
     */
    override fun toString(): String = "AppStateData(state=$state, data=$data)"
}
