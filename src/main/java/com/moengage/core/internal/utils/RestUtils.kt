package com.moengage.core.internal.utils

import android.net.Uri
import com.moengage.core.config.DomainConfig
import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.NetworkDataEncryptionKey
import com.moengage.core.internal.rest.RequestBuilder
import com.moengage.core.internal.rest.RequestType
import com.moengage.core.internal.rest.interceptor.InterceptorRequestHandler

/**
 * The backend's address: https and the host of the instance's domain config.
 */
@Throws(NetworkRequestDisabledException::class)
internal fun getBaseUriBuilder(sdkInstance: SdkInstance): Uri.Builder {
    // The custom base domain is the only host used for every request.
    val domain = sdkInstance.initConfig.networkRequestConfig.domainConfig.customBaseDomain
    // A blank domain leaves no backend to reach, so callers get NetworkRequestDisabledException
    // rather than a url without a host.
    if (domain.isBlank()) throw NetworkRequestDisabledException("No base domain configured.")
    // encodedAuthority takes the domain as written, so a port after the host is kept and nothing
    // is escaped.
    return Uri.Builder().scheme("https").encodedAuthority(domain)
}

/**
 * A request builder that already carries the instance's app id header.
 */
internal fun getBaseRequestBuilder(
    uri: Uri,
    requestType: RequestType,
    sdkInstance: SdkInstance,
    networkDataEncryptionKey: NetworkDataEncryptionKey,
    interceptorRequestHandlers: Map<String, InterceptorRequestHandler>,
    shouldAuthenticateRequest: Boolean = true
): RequestBuilder = RequestBuilder(
    uri,
    requestType,
    networkDataEncryptionKey,
    interceptorRequestHandlers,
    shouldAuthenticateRequest
).addHeader("MOE-APPKEY", sdkInstance.initConfig.appId)

/**
 * The url served from the custom base domain when one is configured (its host swapped for that
 * domain), else the url unchanged.
 */
internal fun getUrlWithMappedDomain(domainConfig: DomainConfig, url: String): String {
    // With no custom domain the url comes back as the same string, not reparsed.
    if (domainConfig.customBaseDomain.isBlank()) return url
    // Only the authority changes. Scheme, path, query and fragment stay as they were.
    return Uri.parse(url).buildUpon().encodedAuthority(domainConfig.customBaseDomain).build().toString()
}
