/*
 * Builds a stats request from an existing base request and adds the stats payload it carries.
 */
package com.moengage.cards.core.internal.model.network

import com.moengage.cards.core.internal.model.StatsPayload
import com.moengage.core.internal.model.network.BaseRequest

internal class StatsRequest(
    baseRequest: BaseRequest,
    val payload: StatsPayload
) : BaseRequest(baseRequest)
