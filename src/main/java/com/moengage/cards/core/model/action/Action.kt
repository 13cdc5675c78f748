package com.moengage.cards.core.model.action

import com.moengage.cards.core.model.enums.ActionType
import com.moengage.cards.core.model.enums.NavigationType

/**
 * What a click on a widget or container does: navigate to [value], of the given navigation type.
 */
internal data class Action(
    val actionType: ActionType,
    val navigationType: NavigationType,
    val value: String,
    val kvPairs: Map<String, Any>
)
