package com.moengage.core.internal.storage

import android.content.Context
import com.moengage.core.internal.exception.CryptographyFailedException
import com.moengage.core.internal.exception.SecurityModuleMissingException
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.security.SecurityManager

/**
 * Both directions read this one flag. With it off, values written while it was on come back still
 * encrypted.
 */
private fun SdkInstance.isStorageEncryptionEnabled(): Boolean =
    initConfig.storageSecurityConfig.storageEncryptionConfig.isEncryptionEnabled

/**
 * Returns the value to store: unchanged while storage encryption is off, else encrypted by the
 * security module with its key for the instance's app.
 */
@Throws(CryptographyFailedException::class, SecurityModuleMissingException::class)
internal fun Context.encryptValueIfRequired(sdkInstance: SdkInstance, value: String): String {
    if (!sdkInstance.isStorageEncryptionEnabled()) return value
    // The instance id is passed as the appId the module keys its encryption on.
    return SecurityManager.withModule { encryptStoredValue(this@encryptValueIfRequired, sdkInstance.instanceMeta.instanceId, value) }
}

/**
 * Returns the stored value as read: unchanged while storage encryption is off, else decrypted;
 * see [encryptValueIfRequired].
 */
@Throws(CryptographyFailedException::class, SecurityModuleMissingException::class)
internal fun Context.decryptValueIfRequired(sdkInstance: SdkInstance, value: String): String {
    if (!sdkInstance.isStorageEncryptionEnabled()) return value
    return SecurityManager.withModule { decryptStoredValue(this@decryptValueIfRequired, sdkInstance.instanceMeta.instanceId, value) }
}
