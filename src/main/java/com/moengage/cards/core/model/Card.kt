package com.moengage.cards.core.model

/**
 * A card campaign ready to be shown: its template and its display state.
 *
 * @param id row id of the card in local storage.
 * @param cardId the campaign's card id.
 */
internal data class Card(
    val id: Long,
    val cardId: String,
    val category: String,
    val template: Template,
    val metaData: MetaData
)
