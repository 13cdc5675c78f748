package com.moengage.core.model

/**
 * Base of the data the SDK hands to the app's listeners.
 */
open class BaseData(val accountMeta: AccountMeta)
