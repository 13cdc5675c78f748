/*
 * Turns one campaign's template JSON into a Template by walking its containers, then each
 * container's widgets, then the actions on containers and widgets. Type and name strings are
 * upper-cased with Locale.ROOT and matched to enum constants. A missing required key, a wrong JSON
 * type or an unknown enum name throws inside parse, which catches it, logs an error and returns
 * null, so one bad widget or action drops the whole template.
 */
package com.moengage.cards.core.internal.repository

import com.moengage.campaigns.core.model.AccessibilityData
import com.moengage.cards.core.internal.TAG
import com.moengage.cards.core.model.Container
import com.moengage.cards.core.model.Template
import com.moengage.cards.core.model.Widget
import com.moengage.cards.core.model.action.Action
import com.moengage.cards.core.model.enums.ActionType
import com.moengage.cards.core.model.enums.NavigationType
import com.moengage.cards.core.model.enums.TemplateType
import com.moengage.cards.core.model.enums.WidgetType
import com.moengage.cards.core.model.styles.WidgetStyle
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.jsonToMap
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Builds a card's [Template] from the campaign's "template_data":
 * `{"type", "containers": [{"id", "style", "widgets": [{"id", "type", "content", "style", "actions",
 * "accessibility"}], "actions"}]}`, where a style is `{"bgColor"}` and an action
 * `{"name", "type", "value", "kvPairs"}`. Returns null when the JSON is not such a template.
 */
internal class TemplateParser(private val templateJson: JSONObject, private val logger: Logger) {

    private val tag = "${TAG}TemplateParser"

    fun parse(): Template? {
        return try {
            Template(
                TemplateType.valueOf(templateJson.getString("type").uppercase(Locale.ROOT)),
                templateJson.getJSONArray("containers").objects().map { containerFromJson(it) }
            )
        } catch (t: Throwable) {
            logger.log(LogLevel.ERROR, t) { "$tag parse() : " }
            null
        }
    }

    private fun containerFromJson(json: JSONObject) = Container(
        json.getInt("id"),
        styleFromJson(json),
        json.getJSONArray("widgets").objects().map { widgetFromJson(it) },
        actionsFromJson(json)
    )

    private fun widgetFromJson(json: JSONObject) = Widget(
        json.getInt("id"),
        WidgetType.valueOf(json.getString("type").uppercase(Locale.ROOT)),
        json.optString("content"),
        styleFromJson(json),
        actionsFromJson(json),
        json.optJSONObject("accessibility")?.let { AccessibilityData(it.optString("text")) }
    )

    /**
     * A missing style object gives null, while a style with a blank or missing bgColor gives a
     * style whose colour is null.
     */
    private fun styleFromJson(json: JSONObject): WidgetStyle? =
        json.optJSONObject("style")?.let { WidgetStyle(it.optString("bgColor").ifBlank { null }) }

    /**
     * Missing actions give an empty list. Inside an action, name, type and value are required,
     * while missing kvPairs become an empty map.
     */
    private fun actionsFromJson(json: JSONObject): List<Action> =
        (json.optJSONArray("actions") ?: JSONArray()).objects().map {
            Action(
                ActionType.valueOf(it.getString("name").uppercase(Locale.ROOT)),
                NavigationType.valueOf(it.getString("type").uppercase(Locale.ROOT)),
                it.getString("value"),
                (it.optJSONObject("kvPairs") ?: JSONObject()).jsonToMap()
            )
        }

    /**
     * Each element must be a JSON object; otherwise getJSONObject throws, which parse turns into a
     * null template.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
}
