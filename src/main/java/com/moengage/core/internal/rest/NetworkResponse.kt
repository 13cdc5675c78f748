package com.moengage.core.internal.rest

import kotlinx.serialization.Serializable

/**
 * The outcome of a request: a [ResponseSuccess] or a [ResponseFailure].
 */
@Serializable
internal sealed class NetworkResponse {
    /**
     * Nullable keys match HttpURLConnection's header map, where the status line has a null key.
     */
    abstract val responseHeaders: Map<String?, List<String>>
}
