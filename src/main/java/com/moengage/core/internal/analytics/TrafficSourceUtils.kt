/*
 * Turns a traffic source into JSON holding only its source, or null when there is none.
 */
package com.moengage.core.internal.analytics

import com.moengage.core.internal.model.analytics.TrafficSource
import org.json.JSONObject

internal fun trafficSourceToJson(source: TrafficSource?): JSONObject? {
    if (source?.source == null) return null
    return JSONObject().put("source", source.source)
}
