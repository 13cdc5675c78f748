package com.moengage.core.internal.model.network

/**
 * What every request of an instance carries; a module's request copies it and adds its payload.
 *
 * @param uniqueId the device's unique id in the SDK.
 */
internal open class BaseRequest(
    val uniqueId: String,
    val platformInfo: PlatformInfo,
    val networkDataEncryptionKey: NetworkDataEncryptionKey
) {
    /**
     * Copy constructor: a module's request passes the base request here so the shared fields stay
     * the same.
     */
    constructor(request: BaseRequest) : this(request.uniqueId, request.platformInfo, request.networkDataEncryptionKey)
}

/**
 * @param platformType e.g. "ANDROID" or "TV".
 */
internal data class PlatformInfo(val platformType: String, val osType: String?)
