package com.moengage.cards.core.model

import com.moengage.cards.core.model.enums.SyncType
import com.moengage.core.model.AccountMeta
import com.moengage.core.model.BaseData

/**
 * Result of a card sync: true when cards were added, updated or deleted.
 */
internal class SyncCompleteData(
    accountMeta: AccountMeta,
    val syncType: SyncType,
    val hasUpdates: Boolean
) : BaseData(accountMeta) {
    /**
     * Lists every field, so a logged result shows the account, the sync type and whether anything
     * changed.
     */
    override fun toString(): String =
        "SyncCompleteData(accountMeta=$accountMeta, syncType=$syncType, hasUpdates=$hasUpdates)"
}
