/*
 * Keeps app-wide flags in one preferences file, core_common_storage, which is not tied to any
 * instance id; each call looks the file up again.
 */
package com.moengage.core.internal.storage

import android.content.Context

private const val KEY_IS_FIRST_APP_OPEN = "is_first_app_open"

/**
 * Storage shared by every SDK instance of the app.
 */
internal class CommonStorageHelper {

    private fun preferences(context: Context) =
        context.getSharedPreferences("core_common_storage", Context.MODE_PRIVATE)

    /**
     * Reads true until false has been stored.
     */
    fun getIsFirstAppOpen(context: Context): Boolean =
        preferences(context).getBoolean(KEY_IS_FIRST_APP_OPEN, true)

    fun storeIsFirstAppOpen(context: Context, isFirstAppOpen: Boolean) {
        // apply writes asynchronously, so this returns before the value reaches disk.
        preferences(context).edit().putBoolean(KEY_IS_FIRST_APP_OPEN, isFirstAppOpen).apply()
    }
}
