/*
 * Wraps one SharedPreferences file per instance, named core_storage_ plus the instance id, so
 * instances never read each other's keys. Every put and removeKeys commits with apply. apply
 * returns before the write reaches disk, but later reads in the same process already see the new
 * value.
 */
package com.moengage.core.internal.storage.preference

import android.content.Context
import com.moengage.core.internal.model.SdkInstance

/**
 * The preferences file of one SDK instance.
 */
internal class SharedPrefHelper(context: Context, sdkInstance: SdkInstance) {

    /**
     * Opened once at construction and reused by every method.
     */
    private val preferences = context.getSharedPreferences(
        "core_storage_${sdkInstance.instanceMeta.instanceId}",
        Context.MODE_PRIVATE
    )

    /**
     * Returns the default when the key is missing. A key stored with another type makes the read
     * throw ClassCastException.
     */
    fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun removeKeys(vararg keys: String) {
        // All keys go through one editor, so they are removed together in a single write; an empty
        // vararg removes nothing.
        preferences.edit().apply { keys.forEach { remove(it) } }.apply()
    }
}
