/*
 * Pairs base request fields with request headers and a click tracking payload.
 */
package com.moengage.campaigns.core.internal.model.ulink

import com.moengage.core.internal.model.network.BaseRequest

/**
 * Base fields are taken from the passed baseRequest through the BaseRequest constructor.
 */
internal class UniversalLinkClickTrackRequestData(
    baseRequest: BaseRequest,
    val headers: Map<String, String>,
    val payload: UniversalClickTrackPayload
) : BaseRequest(baseRequest)
