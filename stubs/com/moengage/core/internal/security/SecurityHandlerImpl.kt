// Stand-in for the security module, an artifact the app adds to its build. Core looks for this
// class by name (SecurityManager.hasModule) and, finding it, accepts JWT authorisation and
// encryption in the InitConfig. It does the cryptography core hands to it with the JDK's AES
// (GCM, a random IV before each base64-encoded ciphertext): stored values with a key made once per
// app and kept in the app's private preferences, request bodies with the key the caller gives.
package com.moengage.core.internal.security

import android.content.Context
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class SecurityHandlerImpl : SecurityHandler {

    override fun encryptStoredValue(context: Context, appId: String, value: String): String =
        encrypt(storageKey(context, appId), value)

    override fun decryptStoredValue(context: Context, appId: String, value: String): String =
        decrypt(storageKey(context, appId), value)

    override fun encryptRequestBody(encodedKey: String, body: String): String = encrypt(keyOf(encodedKey), body)

    /** What a server holding the same key does with a body from [encryptRequestBody]. */
    fun decryptRequestBody(encodedKey: String, body: String): String = decrypt(keyOf(encodedKey), body)

    private fun keyOf(encodedKey: String): SecretKey = SecretKeySpec(Base64.getDecoder().decode(encodedKey), "AES")

    /** The app's storage key: made on first use and kept, so stored values read back after a restart. */
    private fun storageKey(context: Context, appId: String): SecretKey = synchronized(SecurityHandlerImpl::class.java) {
        val preferences = context.getSharedPreferences("security_module_keys", Context.MODE_PRIVATE)
        val stored = preferences.getString(appId, null)
        if (stored != null) return keyOf(stored)
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        preferences.edit().putString(appId, Base64.getEncoder().encodeToString(key.encoded)).commit()
        key
    }

    private fun encrypt(key: SecretKey, text: String): String {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv)) }
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray()))
    }

    private fun decrypt(key: SecretKey, text: String): String {
        val bytes = Base64.getDecoder().decode(text)
        val cipher = Cipher.getInstance(TRANSFORMATION)
            .apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE)) }
        return cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE).decodeToString()
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
        const val TAG_BITS = 128
    }
}
