package com.moengage.core.internal.model.database

import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.preference.SharedPrefHelper

/**
 * The storage of one SDK instance: its preferences file and its database.
 */
internal class DataAccessor(val preference: SharedPrefHelper, val dbAdapter: DbAdapter)
