/*
 * Builds a Card from one JSON object by handing it to a new CardParser with the given logger;
 * parser exceptions propagate to the caller.
 */
package com.moengage.cards.core.internal

import androidx.annotation.VisibleForTesting
import com.moengage.cards.core.internal.repository.CardParser
import com.moengage.cards.core.model.Card
import com.moengage.core.internal.logger.Logger
import org.json.JSONObject

@VisibleForTesting
@Throws(Exception::class)
internal fun cardFromJson(jsonObject: JSONObject, logger: Logger): Card {
    return CardParser(logger).cardFromJson(jsonObject)
}
