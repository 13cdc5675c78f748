package com.moengage.core.internal.exception

/**
 * The account or SDK is disabled, or no backend is configured: nothing is sent.
 */
internal class NetworkRequestDisabledException(message: String) : Exception(message)

internal class NetworkRequestFailedException(message: String) : Exception(message)
