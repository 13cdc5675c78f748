/*
 * Receives each user state change as UserStateData, including its async flag.
 */
package com.moengage.core.internal.notifier.state

interface UserStateObserver {
    fun onStateChange(data: UserStateData)
}
