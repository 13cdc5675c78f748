package com.moengage.core.internal.exception

/**
 * Thrown when a feature needs the security module and it is not present.
 */
class SecurityModuleMissingException(detailMessage: String) : Exception(detailMessage)
