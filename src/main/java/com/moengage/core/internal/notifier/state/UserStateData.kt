/*
 * Carries a user state change with its Data. Unlike AppStateData, which is always async, the
 * sender chooses whether observers handle it off its thread.
 */
package com.moengage.core.internal.notifier.state

import com.moengage.core.internal.collection.Data
import com.moengage.core.internal.notifier.BaseData

class UserStateData(val state: UserState, shouldHandleAsync: Boolean, data: Data) :
    BaseData(shouldHandleAsync, data) {
    override fun toString(): String = "UserStateData(state=$state, shouldHandleAsync=$shouldHandleAsync, data=$data)"
}
