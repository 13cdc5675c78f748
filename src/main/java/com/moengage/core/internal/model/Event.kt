package com.moengage.core.internal.model

import org.json.JSONObject

/**
 * A tracked event as it is stored and sent: its name, attributes and time.
 */
class Event(val name: String, val attributes: JSONObject, val isInteractive: Boolean, val time: Long) {

    /**
     * Built once at construction; non-interactive events carry N_I_E = 1, and interactive ones
     * omit the key.
     */
    val dataPoint: String = JSONObject()
        .put("N", name)
        .put("EVENT_ATTRS", attributes)
        .put("EVENT_G_TIME", time)
        .apply { if (!isInteractive) put("N_I_E", 1) }
        .toString()

    override fun toString(): String = "Event(dataPoint=$dataPoint)"
}
