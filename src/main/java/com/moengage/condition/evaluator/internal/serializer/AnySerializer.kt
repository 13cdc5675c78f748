/*
 * Writes an arbitrary value with kotlinx.serialization by dispatching on its runtime type.
 * Strings, Int, Long, Double and Boolean go to the matching encode call. Lists and maps recurse
 * through fresh AnySerializer instances, and anything else, null included, is written as null.
 * deserialize reads nothing and returns null.
 */
package com.moengage.condition.evaluator.internal.serializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class AnySerializer : KSerializer<Any?> {
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("AnySerializer")

    override fun serialize(encoder: Encoder, value: Any?) {
        when (value) {
            is String -> encoder.encodeString(value)
            is Int -> encoder.encodeInt(value)
            is Long -> encoder.encodeLong(value)
            is Double -> encoder.encodeDouble(value)
            is Boolean -> encoder.encodeBoolean(value)
            is List<*> -> encoder.encodeSerializableValue(ListSerializer(AnySerializer()), value)
            is Map<*, *> -> encoder.encodeSerializableValue(
                MapSerializer(String.serializer(), AnySerializer()),
                value.entries.associate { (it.key as String) to it.value }
            )
            else -> encoder.encodeNull()
        }
    }

    override fun deserialize(decoder: Decoder): Any? = null
}
