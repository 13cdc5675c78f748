package com.moengage.cards.core.model

import com.moengage.cards.core.model.enums.TemplateType

/**
 * Layout of a card: a template type and its containers.
 */
internal data class Template(
    val templateType: TemplateType,
    val containers: List<Container>
)
