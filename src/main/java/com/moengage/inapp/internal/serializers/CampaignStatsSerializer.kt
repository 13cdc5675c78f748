/*
 * Converts CampaignStats to and from a map that has string keys and lists of InAppStatEvent as
 * values. It does this by delegating to a built-in map serializer and reusing that serializer's
 * descriptor, so encoded output is a plain map with no wrapper object.
 */
package com.moengage.inapp.internal.serializers

import com.moengage.inapp.internal.model.stats.CampaignStats
import com.moengage.inapp.internal.model.stats.InAppStatEvent
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object CampaignStatsSerializer : KSerializer<CampaignStats> {

    private val mapSerializer =
        MapSerializer(String.serializer(), ListSerializer(InAppStatEvent.serializer()))

    override val descriptor: SerialDescriptor
        get() = mapSerializer.descriptor

    /**
     * The decoded map and lists are read-only, so each list and the map are copied into mutable
     * collections before CampaignStats is built.
     */
    override fun deserialize(decoder: Decoder): CampaignStats {
        return CampaignStats(
            decoder.decodeSerializableValue(mapSerializer)
                .mapValues { e -> e.value.toMutableList() }
                .toMutableMap()
        )
    }

    override fun serialize(encoder: Encoder, value: CampaignStats) {
        // Only the reasons map is written, so any other state of CampaignStats is not encoded.
        encoder.encodeSerializableValue(mapSerializer, value.reasons)
    }
}
