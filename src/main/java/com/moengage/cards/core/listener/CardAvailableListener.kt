package com.moengage.cards.core.listener

import com.moengage.cards.core.model.CardData

/**
 * Receives cards on the main thread; null when they could not be read.
 */
internal fun interface CardAvailableListener {
    /**
     * Implementations must handle a null cardData, not only one holding cards.
     */
    fun onCardAvailable(cardData: CardData?)
}
