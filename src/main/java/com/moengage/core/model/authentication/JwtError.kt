/*
 * Failure codes carried in ErrorData.Jwt.code to say why JWT authentication went wrong.
 */
package com.moengage.core.model.authentication

enum class JwtError {
    TIME_CONSTRAINT_FAILURE,
    DECRYPTION_FAILED,
    HEADER_TYPE_INCOMPATIBLE,
    PAYLOAD_CONTENT_MISSING,
    INVALID_SIGNATURE,
    IDENTIFIER_MISMATCH,
    UNKNOWN,
    TOKEN_NOT_AVAILABLE
}
