package com.moengage.core.internal.exception

/**
 * Thrown when a value cannot be encrypted or decrypted.
 */
class CryptographyFailedException(detailMessage: String) : Exception(detailMessage)
