/*
 * Builds a delete request from an existing base request and adds the card-delete payload.
 */
package com.moengage.cards.core.internal.model.network

import com.moengage.core.internal.model.network.BaseRequest

internal class DeleteRequest(
    baseRequest: BaseRequest,
    val payload: DeleteCardsPayload
) : BaseRequest(baseRequest)
