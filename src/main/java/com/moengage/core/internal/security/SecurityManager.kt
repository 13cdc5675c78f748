package com.moengage.core.internal.security

import android.content.Context
import com.moengage.core.internal.exception.CryptographyFailedException
import com.moengage.core.internal.exception.SecurityModuleMissingException
import com.moengage.core.internal.utils.loadModuleHandler

/**
 * Gives access to the security module (encryption, JWT signing support), an artifact the app adds
 * to its build: core finds it by its class name, as it finds the other modules.
 */
internal object SecurityManager {

    /**
     * Loaded once, on first use. When the class isn't on the class path it stays null for the life
     * of the process.
     */
    private val handler: SecurityHandler? by lazy { loadModuleHandler<SecurityHandler>("com.moengage.core.internal.security.SecurityHandlerImpl") }

    fun hasModule(): Boolean = handler != null

    /** Runs [block] on the module; a failure of the module becomes [CryptographyFailedException]. */
    @Throws(CryptographyFailedException::class, SecurityModuleMissingException::class)
    fun <T> withModule(block: SecurityHandler.() -> T): T {
        // Thrown before the try, so a missing module is never wrapped into
        // CryptographyFailedException.
        val module = handler ?: throw SecurityModuleMissingException("Security module is missing.")
        return try {
            module.block()
        } catch (t: Throwable) {
            // Any Throwable from block, even an Error, becomes CryptographyFailedException.
            throw CryptographyFailedException("Security module failed: $t")
        }
    }
}

/**
 * Implemented by the security module: the cryptography core hands to it.
 */
interface SecurityHandler {

    /** Encrypts a value stored for the app [appId] with the module's key for that app. */
    fun encryptStoredValue(context: Context, appId: String, value: String): String

    /** Decrypts a value that [encryptStoredValue] gave for the app [appId]. */
    fun decryptStoredValue(context: Context, appId: String, value: String): String

    /** Encrypts a request body with the given base64-encoded key. */
    fun encryptRequestBody(encodedKey: String, body: String): String
}
