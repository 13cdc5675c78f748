/*
 * Adds a frequency-capping payload and a device type to the common request fields, which it takes
 * by handing an existing BaseRequest to its parent constructor.
 */
package com.moengage.inapp.internal.model.network

import com.moengage.core.internal.model.DeviceType
import com.moengage.core.internal.model.network.BaseRequest

internal class FrequencyCappingUserActivityRequest(
    baseRequest: BaseRequest,
    val payload: FrequencyCappingUserActivityPayload,
    val deviceType: DeviceType
) : BaseRequest(baseRequest)
