/*
 * Holds process-wide values in volatile fields: an application context set only within the module,
 * and app metadata read once from the package manager under double-checked locking.
 */
package com.moengage.core.internal.global

import android.content.Context
import android.content.pm.PackageManager
import com.moengage.core.internal.model.AppMeta

/**
 * Process-wide values: the application context (set when the first instance starts) and the app's
 * own metadata.
 */
object GlobalCache {

    @Volatile
    var applicationContext: Context? = null
        internal set

    @Volatile
    private var appMeta: AppMeta? = null

    fun getAppMeta(context: Context): AppMeta {
        return appMeta ?: synchronized(this) {
            // Checking again inside the lock keeps two threads that both saw null from building
            // the metadata twice.
            appMeta ?: run {
                val packageInfo = try {
                    context.packageManager.getPackageInfo(context.packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }
                @Suppress("DEPRECATION")
                AppMeta(packageInfo?.versionName ?: "", packageInfo?.versionCode ?: 0).also { appMeta = it }
            }
        }
    }
}
