/*
 * Listener interface through which an AuthenticationError is delivered to onError.
 */
package com.moengage.core.model.authentication

interface OnAuthenticationError {
    fun onError(error: AuthenticationError)
}
