/*
 * Declares the module's one backend call, a universal link click sync, which returns a
 * NetworkResponse for the caller to check.
 */
package com.moengage.campaigns.core.internal.repository.remote

import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickTrackRequestData
import com.moengage.core.internal.rest.NetworkResponse

/**
 * The module's requests to the backend.
 */
internal interface RemoteRepository {

    fun syncUniversalLinkClick(request: UniversalLinkClickTrackRequestData): NetworkResponse
}
