/*
 * Wraps a map behind typed getters that return null when a key is missing or holds another type.
 * buildDataMap fills a fresh mutable map through a builder block, and emptyDataMap wraps an empty
 * one.
 */
package com.moengage.core.internal.collection

/**
 * Read-only key-value data handed to observers.
 */
class Data internal constructor(private val values: Map<String, Any>) {

    fun getBoolean(key: String): Boolean? = values[key] as? Boolean

    fun getString(key: String): String? = values[key] as? String

    @Suppress("UNCHECKED_CAST")
    fun getMap(key: String): Map<String, String>? = values[key] as? Map<String, String>

    override fun toString(): String = "Data($values)"
}

fun buildDataMap(block: MutableMap<String, Any>.() -> Unit): Data = Data(mutableMapOf<String, Any>().apply(block))

fun emptyDataMap(): Data = Data(emptyMap())
