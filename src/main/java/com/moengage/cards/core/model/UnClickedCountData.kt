package com.moengage.cards.core.model

import com.moengage.core.model.AccountMeta
import com.moengage.core.model.BaseData

/**
 * Number of cards of an account that can be shown now and were not clicked.
 */
class UnClickedCountData(accountMeta: AccountMeta, val count: Long) : BaseData(accountMeta) {
    /**
     * Gives both fields, so a logged count shows which account it belongs to.
     */
    override fun toString(): String = "UnClickedCountData(accountMeta=$accountMeta, count=$count)"
}
