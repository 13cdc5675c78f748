package com.moengage.core.model

/**
 * Identifies the account (workspace) of an SDK instance.
 */
data class AccountMeta(val appId: String)
