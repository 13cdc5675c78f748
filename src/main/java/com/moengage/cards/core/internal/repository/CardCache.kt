package com.moengage.cards.core.internal.repository

import com.moengage.cards.core.listener.SyncCompleteListener

/**
 * In-memory card state of one SDK instance, kept until logout or de-initialisation.
 */
internal class CardCache {

    /** Ids deleted or expired since the last upload of deleted cards. */
    val deletedCards: MutableSet<String> = mutableSetOf()

    /** Ids shown or newly received in this app session; their stats are sent on background. */
    val appSessionCards: MutableSet<String> = mutableSetOf()

    /** Ids shown since the card section was loaded; each counts one impression. */
    val inboxSessionCards: MutableSet<String> = mutableSetOf()

    var hasSyncedCardInSession: Boolean = false

    /** Told of syncs that no caller asked for: app open and identity changes. */
    var syncCompleteListener: SyncCompleteListener? = null
}
