package com.moengage.core.internal.notifier.action

import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.model.Event

/**
 * Hears of the events and user attributes an instance tracks.
 */
interface ActionObserver {
    /**
     * Called while the notifier holds its observer lock; slow work here delays the rest.
     */
    fun onEventTracked(event: Event)

    fun onUserAttributeTracked(attribute: Attribute)
}
