package com.moengage.core

/**
 * The attributes of a tracked event.
 */
class Properties {

    internal val attributes = mutableMapOf<String, Any?>()

    /**
     * True by default: an event counts as user activity unless marked otherwise.
     */
    internal var isInteractive = true
        private set

    fun addAttribute(attributeName: String, attributeValue: Any?): Properties {
        // Blank names are dropped silently; a repeated name keeps its last value.
        if (attributeName.isNotBlank()) attributes[attributeName] = attributeValue
        return this
    }

    /**
     * Marks the event as one the user did not cause, so it doesn't count as user activity.
     */
    fun setNonInteractive(): Properties {
        isInteractive = false
        return this
    }
}
