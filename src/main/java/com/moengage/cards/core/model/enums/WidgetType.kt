/*
 * Widget kinds held in Widget.widgetType: image, text or button.
 */
package com.moengage.cards.core.model.enums

internal enum class WidgetType {
    IMAGE,
    TEXT,
    BUTTON
}
