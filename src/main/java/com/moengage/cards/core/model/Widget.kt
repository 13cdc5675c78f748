/*
 * Holds one widget as read-only data: its numeric id, its WidgetType, its content string, an
 * optional style, its list of actions and optional accessibility data, which defaults to null.
 */
package com.moengage.cards.core.model

import com.moengage.campaigns.core.model.AccessibilityData
import com.moengage.cards.core.model.action.Action
import com.moengage.cards.core.model.enums.WidgetType
import com.moengage.cards.core.model.styles.WidgetStyle

internal class Widget(
    val id: Int,
    val widgetType: WidgetType,
    val content: String,
    val style: WidgetStyle?,
    val actionList: List<Action>,
    val accessibilityData: AccessibilityData? = null
) {
    /**
     * Leaves out accessibilityData, so logged widgets never show it.
     */
    override fun toString(): String {
        return "Widget(id=$id, widgetType=$widgetType, content='$content', style=$style, actionList=$actionList)"
    }
}
