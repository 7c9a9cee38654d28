package com.drarizo.sara.security.core

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the local signal log with AES-GCM. The random key is made on first use and kept in
 * app-private preferences. Output is Base64 without line breaks, so one entry fits on one line.
 */
class LocalSignalCipher(context: Context) {
    private val preferences = context.getSharedPreferences("sara_signal_cipher", Context.MODE_PRIVATE)

    /**
     * A fresh 12-byte IV is drawn for every call and stored in front of the ciphertext.
     */
    fun encrypt(plainText: String): String {
        val iv = ByteArray(IV_LENGTH).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
        return Base64.encodeToString(iv + cipher.doFinal(plainText.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /**
     * Returns null for text that is not Base64, too short, or fails the GCM tag check.
     */
    fun decrypt(encoded: String): String? = runCatching {
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH))
        String(cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH), Charsets.UTF_8)
    }.getOrNull()

    private fun key(): SecretKey {
        preferences.getString(KEY_SECRET, null)?.let { stored ->
            return SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
        }
        val generated = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        preferences.edit().putString(KEY_SECRET, Base64.encodeToString(generated.encoded, Base64.NO_WRAP)).apply()
        return generated
    }

    companion object {
        private const val KEY_SECRET = "signal_key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_LENGTH = 12
        private const val TAG_BITS = 128
    }
}
