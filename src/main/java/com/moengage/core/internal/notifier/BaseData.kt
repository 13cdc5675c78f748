package com.moengage.core.internal.notifier

import com.moengage.core.internal.collection.Data

/**
 * What every notifier hands its observers: the data, and whether the observer should do its work
 * off the caller's thread.
 */
open class BaseData(val shouldHandleAsync: Boolean, val data: Data)
