/*
 * Caches one DataAccessor per instance id. The first call for an id builds its preference and
 * database helpers; later calls get the same object until removeDataAccessorForInstance drops it,
 * after which the next call builds a new one.
 */
package com.moengage.core.internal.storage

import android.content.Context
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.preference.SharedPrefHelper
import com.moengage.core.internal.utils.getApplicationContext

/**
 * Hands out the storage of each SDK instance, created on first use.
 */
internal object StorageProvider {

    private val dataAccessorProvider = CachedInstanceProvider<DataAccessor>()

    /**
     * A single instance that every caller shares; it holds no fields of its own.
     */
    val commonStorageHelper = CommonStorageHelper()

    fun getDataAccessorForInstance(context: Context, sdkInstance: SdkInstance): DataAccessor {
        return dataAccessorProvider.getOrPut(sdkInstance.instanceMeta.instanceId) {
            // The cached helpers are given the application context rather than the context that
            // was passed in.
            val appContext = getApplicationContext(context)
            DataAccessor(SharedPrefHelper(appContext, sdkInstance), DbAdapter(appContext, sdkInstance))
        }
    }

    fun removeDataAccessorForInstance(instanceId: String) {
        dataAccessorProvider.removeInstance(instanceId)
    }
}
