package com.moengage.plugin.base.internal

import com.moengage.plugin.base.internal.model.InstanceMeta
import org.json.JSONObject

/**
 * Reads the app id of a payload `{"accountMeta": {"appId": ...}, "data": {...}}`; throws when it is
 * missing.
 */
internal fun instanceMetaFromJson(json: JSONObject): InstanceMeta =
    InstanceMeta(json.getJSONObject("accountMeta").getString("appId"))

/**
 * Writes only appId and is the inverse of instanceMetaFromJson; resultJson nests it under
 * accountMeta.
 */
internal fun instanceMetaToJson(instanceMeta: InstanceMeta): JSONObject =
    JSONObject().put("appId", instanceMeta.appId)
