/*
 * Bundles the account, authentication type and error details for an authentication failure.
 */
package com.moengage.core.model.authentication

import com.moengage.core.model.AccountMeta

data class AuthenticationError(
    val accountMeta: AccountMeta,
    val type: AuthenticationType,
    val data: ErrorData
)
