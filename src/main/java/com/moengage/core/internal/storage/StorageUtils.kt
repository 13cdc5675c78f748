package com.moengage.core.internal.storage

import android.content.Context
import com.moengage.core.internal.exception.SecurityModuleMissingException
import com.moengage.core.internal.model.SdkInstance

private fun SdkInstance.isStorageEncryptionEnabled(): Boolean =
    initConfig.storageSecurityConfig.storageEncryptionConfig.isEncryptionEnabled

/**
 * Returns the value to store: unchanged while storage encryption is off. Encryption needs the
 * security module, which is not present, so enabling it makes this throw.
 */
@Throws(SecurityModuleMissingException::class)
internal fun Context.encryptValueIfRequired(sdkInstance: SdkInstance, value: String): String {
    if (!sdkInstance.isStorageEncryptionEnabled()) return value
    throw SecurityModuleMissingException("Security module is missing, cannot encrypt stored values.")
}

/**
 * Returns the stored value as read: unchanged while storage encryption is off; see
 * [encryptValueIfRequired].
 */
@Throws(SecurityModuleMissingException::class)
internal fun Context.decryptValueIfRequired(sdkInstance: SdkInstance, value: String): String {
    if (!sdkInstance.isStorageEncryptionEnabled()) return value
    throw SecurityModuleMissingException("Security module is missing, cannot decrypt stored values.")
}
