/*
 * Performs the network call as the middle link of the chain. It opens an HttpsURLConnection and
 * writes the headers and an optional JSON body, encrypted through the security module when the
 * request's key enables it. It then maps the status to a ResponseSuccess or a ResponseFailure. The
 * response is attached to the request and passed to proceed, so later interceptors see it and the
 * chain's end returns it.
 */
package com.moengage.core.internal.rest.interceptor

import com.moengage.core.internal.rest.InterceptorRequest
import com.moengage.core.internal.rest.InterceptorResponse
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.rest.Request
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.core.internal.security.SecurityManager
import java.io.InputStream
import java.net.URL
import java.util.TreeMap
import javax.net.ssl.HttpsURLConnection

/**
 * Used, in milliseconds, for both the connect timeout and the read timeout.
 */
private const val TIMEOUT_MILLIS = 10_000

/**
 * Makes the HTTPS call and hands the response on to the post-processors.
 */
internal class CallServerInterceptor : Interceptor {

    private val tag = "Core_RestClient_CallServerInterceptor"

    override fun intercept(chain: Interceptor.Chain): InterceptorResponse {
        val request = chain.interceptorRequest().request
        chain.debugLog(tag, "intercept(): ${request.requestType} ${request.uri}")
        val response = execute(request)
        // Logs 200 for any success, because only failures keep their status code.
        chain.debugLog(tag, "intercept(): Response: ${(response as? ResponseFailure)?.errorCode ?: 200}")
        // The request goes on with its response attached; post-processors read it from there.
        return chain.proceed(InterceptorRequest(request, response))
    }

    private fun execute(request: Request): NetworkResponse {
        // A uri whose connection is not HTTPS fails this cast, and RestClient's catch turns that
        // into a -100 failure.
        val connection = URL(request.uri.toString()).openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = request.requestType.name
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            // Caller headers are set first, so the Content-Type set below replaces any
            // Content-Type the caller added.
            request.headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            request.requestBody?.let { body ->
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // With network data encryption on, the body goes out encrypted with the request's key.
                val key = request.networkDataEncryptionKey
                val payload = if (key.isEncryptionEnabled) {
                    // If the module is missing or encryption fails, the exception leaves execute;
                    // the finally block still disconnects.
                    SecurityManager.withModule { encryptRequestBody(key.encryptionKey, body.toString()) }
                } else {
                    body.toString()
                }
                // use closes the output stream after writing, and toByteArray encodes the payload
                // as UTF-8.
                connection.outputStream.use { it.write(payload.toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the status line.
            val code = connection.responseCode
            // Header names are case-insensitive; the status line's null key is left out.
            val headers = TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER)
            connection.headerFields.forEach { (key, value) -> if (key != null) headers[key] = value }
            // The cast only widens the key type to match NetworkResponse; no null key is ever put
            // in.
            @Suppress("UNCHECKED_CAST")
            val responseHeaders = headers as Map<String?, List<String>>
            // Only 2xx counts as success. For example, 201 succeeds, while 304 or 401 becomes a
            // failure carrying that code, the error body and the credentials that were sent.
            return if (code in 200..299) {
                ResponseSuccess(connection.inputStream.readText(), responseHeaders)
            } else {
                // errorStream may be null here, and readText turns that into an empty string.
                ResponseFailure(code, connection.errorStream.readText(), responseHeaders, request.authenticationData)
            }
        } finally {
            // Runs on the success path and on a throw alike.
            connection.disconnect()
        }
    }

    /**
     * A null stream gives an empty string. Otherwise the whole stream is read, closed and decoded
     * as UTF-8.
     */
    private fun InputStream?.readText(): String = this?.use { it.readBytes().decodeToString() } ?: ""
}
