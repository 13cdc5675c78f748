package com.moengage.cards.core.model

import com.moengage.core.model.AccountMeta
import com.moengage.core.model.BaseData

/**
 * Number of new cards of an account that can be shown now.
 */
class NewCardCountData(accountMeta: AccountMeta, val count: Long) : BaseData(accountMeta) {
    /**
     * Gives both fields in logs, for example count=3 with its account.
     */
    override fun toString(): String = "NewCardCountData(accountMeta=$accountMeta, count=$count)"
}
