/*
 * Maps server JWT error responses to the public AuthenticationError model that
 * AuthenticationHandler.notifyOnFailure hands to listeners, and parses the numeric part of error
 * code strings.
 */
package com.moengage.core.internal.authorization

import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.authentication.AuthenticationErrorResponse
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.model.authentication.AuthenticationError
import com.moengage.core.model.authentication.AuthenticationType
import com.moengage.core.model.authentication.ErrorData
import com.moengage.core.model.authentication.JwtError

internal const val ERROR_CODE_HEADER_TYPE_INCOMPATIBLE = "E_4001"

internal const val ERROR_CODE_PAYLOAD_CONTENT_MISSING = "E_4002"

internal const val ERROR_CODE_DECRYPTION_FAILED = "E_4000"

internal const val ERROR_CODE_INVALID_SIGNATURE = "E_4030"

internal const val ERROR_CODE_IDENTIFIER_MISMATCH = "E_4031"

internal const val ERROR_CODE_TIME_CONSTRAINT_FAILURE = "E_4010"

internal const val ERROR_CODE_UNKNOWN = "E_4050"

/**
 * Codes are matched as exact strings. "1001" and "1002" both give TOKEN_NOT_AVAILABLE, and any
 * unlisted code, including a different case such as "e_4001", gives UNKNOWN.
 */
internal fun mapErrorCodeToError(
    error: String
) = when (error) {
    "1001", "1002" -> JwtError.TOKEN_NOT_AVAILABLE
    ERROR_CODE_HEADER_TYPE_INCOMPATIBLE -> JwtError.HEADER_TYPE_INCOMPATIBLE
    ERROR_CODE_PAYLOAD_CONTENT_MISSING -> JwtError.PAYLOAD_CONTENT_MISSING
    ERROR_CODE_DECRYPTION_FAILED -> JwtError.DECRYPTION_FAILED
    ERROR_CODE_INVALID_SIGNATURE -> JwtError.INVALID_SIGNATURE
    ERROR_CODE_IDENTIFIER_MISMATCH -> JwtError.IDENTIFIER_MISMATCH
    ERROR_CODE_TIME_CONSTRAINT_FAILURE -> JwtError.TIME_CONSTRAINT_FAILURE
    else -> JwtError.UNKNOWN
}

/**
 * The account meta comes from the SDK instance. Token, identifier and message are taken from the
 * response as they are, and only the code is translated.
 */
internal fun getAuthenticationErrorFromResponse(
    error: AuthenticationErrorResponse,
    sdkInstance: SdkInstance
) = AuthenticationError(
    accountMeta = CoreUtils.accountMetaForInstance(sdkInstance),
    type = AuthenticationType.JWT,
    data = ErrorData.Jwt(
        code = mapErrorCodeToError(error.code),
        token = error.token,
        userIdentifier = error.userIdentifier,
        message = error.message
    )
)

internal fun getErrorCodeFromErrorString(error: String): Int? {
    // Example: "E_4031" gives 4031. A string without "E_" is parsed whole, so "1001" gives 1001,
    // while "E_x" fails to parse and gives null.
    return runCatching {
        error.substringAfter("E_").toInt()
    }.getOrNull()
}
