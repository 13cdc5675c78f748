/*
 * Converts universal-link click records between two forms: the stored entity, which holds debug
 * and click metadata as JSON strings, and the in-memory model, which holds them as decoded
 * objects. Both directions use defaultJsonSerializer. Missing debug metadata is written as an
 * empty string and read back as null.
 */
package com.moengage.campaigns.core.internal.repository.util

import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickDebugMetaData
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickMeta
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickMetaData
import com.moengage.campaigns.core.internal.repository.entity.ulink.UniversalLinkClickMetaEntity
import com.moengage.core.internal.utils.defaultJsonSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal class ModelMapper {

    fun universalClickMetaEntityToClickMeta(clickMetaEntity: UniversalLinkClickMetaEntity): UniversalLinkClickMeta {
        return with(clickMetaEntity) {
            UniversalLinkClickMeta(
                id = id,
                campaignInfo = campaignInfo,
                clickTimestamp = clickTimestamp,
                debugMeta = if (debugMeta.isBlank().not()) {
                    // A blank debugMeta string means no debug data, so decoding is skipped. The
                    // meta string has no such guard, so an empty or malformed meta string makes
                    // decoding throw.
                    defaultJsonSerializer.decodeFromString<UniversalLinkClickDebugMetaData>(debugMeta)
                } else {
                    null
                },
                metaData = defaultJsonSerializer.decodeFromString<UniversalLinkClickMetaData>(meta)
            )
        }
    }

    fun universalClickMetaToMetaEntity(clickMeta: UniversalLinkClickMeta): UniversalLinkClickMetaEntity {
        return with(clickMeta) {
            UniversalLinkClickMetaEntity(
                id = id,
                campaignInfo = campaignInfo,
                clickTimestamp = clickTimestamp,
                debugMeta = debugMeta?.run {
                    // Null debug data becomes an empty string, which the reverse mapping treats as
                    // absent.
                    defaultJsonSerializer.encodeToString(debugMeta)
                } ?: "",
                meta = defaultJsonSerializer.encodeToString(metaData)
            )
        }
    }
}
