package com.moengage.cards.core.model.styles

/**
 * Style of a widget or container; null when the template sets no background colour.
 */
internal data class WidgetStyle(val backgroundColor: String?)
