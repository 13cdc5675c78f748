/*
 * Caches one object per instance id behind a lock.
 */
package com.moengage.core.internal.cache

/**
 * One object per SDK instance, created on first use.
 */
class CachedInstanceProvider<T : Any> {

    private val instances = mutableMapOf<String, T>()

    fun getOrPut(instanceId: String, create: () -> T): T {
        // The factory runs inside the lock, so it runs at most once per id until removal, and
        // other lookups wait meanwhile.
        return synchronized(instances) { instances.getOrPut(instanceId, create) }
    }

    fun removeInstance(instanceId: String) {
        synchronized(instances) { instances.remove(instanceId) }
    }

    fun clear() {
        synchronized(instances) { instances.clear() }
    }
}
