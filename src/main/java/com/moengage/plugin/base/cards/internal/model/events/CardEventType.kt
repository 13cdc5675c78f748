package com.moengage.plugin.base.cards.internal.model.events

/**
 * The card events handed to a hybrid framework: the end of a sync started by loading the card
 * section or by a pull to refresh.
 */
enum class CardEventType {
    /**
     * Both types carry the same payload, built by syncCompleteDataToJson; only the type tells the
     * framework which sync finished.
     */
    INBOX_OPEN_SYNC,
    PULL_TO_REFRESH_SYNC
}
