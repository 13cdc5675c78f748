package com.moengage.cards.core.model

import com.moengage.cards.core.model.action.Action
import com.moengage.cards.core.model.styles.WidgetStyle

/**
 * A box of a card's template holding its widgets, with the actions run on a click on the box.
 */
internal data class Container(
    val id: Int,
    val style: WidgetStyle?,
    val widgetList: List<Widget>,
    val actionList: List<Action>
)
