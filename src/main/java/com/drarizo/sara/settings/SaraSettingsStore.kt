/*
 * Persists the app's UI settings in one private SharedPreferences file and checks two passwords:
 * an input-shield password and a developer password. load reads every key with a fallback default,
 * and save writes them back in one editor batch. The shield password is kept only as a salted
 * PBKDF2 hash, stored as Base64 "salt:hash". updateShieldPassword verifies the current password
 * first, so it can only succeed after setInitialShieldPassword has stored a secret. save never
 * writes the secret key, so saving settings leaves the password untouched.
 */
package com.drarizo.sara.settings

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.drarizo.sara.security.model.ThemeProfile
import com.drarizo.sara.security.model.UiSettings
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class SaraSettingsStore(context: Context) {
    /**
     * Every method shares this one preferences instance; settings and the password secret live
     * side by side in it.
     */
    private val preferences = context.getSharedPreferences("sara_settings", Context.MODE_PRIVATE)

    fun load(): UiSettings {
        // Whether a password is configured is derived from the stored secret on each load, not
        // from a saved flag.
        val persistedSecret = preferences.getString(KEY_INPUT_SHIELD_SECRET, null)
        // Missing keys fall back to the defaults shown, an unknown theme profile name falls back
        // to Corporate, and the stored scan frequency is returned as is.
        return UiSettings(
            darkTheme = preferences.getBoolean(KEY_DARK_THEME, false),
            notificationsEnabled = preferences.getBoolean(KEY_NOTIFICATIONS, true),
            backgroundProtectionEnabled = preferences.getBoolean(KEY_BACKGROUND_PROTECTION, false),
            scanFrequencyMinutes = preferences.getInt(KEY_SCAN_FREQUENCY, 3),
            logoResourceName = preferences.getString(KEY_LOGO_NAME, "logo")?.takeUnless {
                // A stored "asr" in any letter case loads as "logo", e.g. "ASR" becomes "logo"; a
                // null also becomes "logo".
                it.equals("asr", ignoreCase = true)
            } ?: "logo",
            displayName = preferences.getString(KEY_DISPLAY_NAME, "Kullanıcı") ?: "Kullanıcı",
            inputShieldEnabled = preferences.getBoolean(KEY_INPUT_SHIELD_ENABLED, false),
            inputShieldPasswordConfigured = !persistedSecret.isNullOrBlank(),
            themeProfile = preferences.getString(KEY_THEME_PROFILE, ThemeProfile.Corporate.name)
                ?.let { name -> ThemeProfile.entries.firstOrNull { it.name == name } }
                ?: ThemeProfile.Corporate,
            installGuardEnabled = preferences.getBoolean(KEY_INSTALL_GUARD, true),
            aggressiveCleanupEnabled = preferences.getBoolean(KEY_AGGRESSIVE_CLEANUP, true),
            interventionActionsEnabled = preferences.getBoolean(KEY_INTERVENTION_ACTIONS, true),
            redirectShieldEnabled = preferences.getBoolean(KEY_REDIRECT_SHIELD, true),
            communicationMonitorEnabled = preferences.getBoolean(KEY_COMMUNICATION_MONITOR, true),
            smsMonitorEnabled = preferences.getBoolean(KEY_SMS_MONITOR, true),
            callMonitorEnabled = preferences.getBoolean(KEY_CALL_MONITOR, true),
            emailMonitorEnabled = preferences.getBoolean(KEY_EMAIL_MONITOR, true),
            browserMonitorEnabled = preferences.getBoolean(KEY_BROWSER_MONITOR, true),
            threatFeedEnabled = preferences.getBoolean(KEY_THREAT_FEED_ENABLED, false),
            threatFeedUrl = preferences.getString(KEY_THREAT_FEED_URL, "") ?: ""
        )
    }

    /**
     * inputShieldPasswordConfigured is not written, because load always recomputes it from the
     * secret.
     */
    fun save(settings: UiSettings) {
        // Scan frequency is clamped to 1..30 before storing, e.g. 0 is saved as 1 and 45 as 30.
        preferences.edit()
            .putBoolean(KEY_DARK_THEME, settings.darkTheme)
            .putBoolean(KEY_NOTIFICATIONS, settings.notificationsEnabled)
            .putBoolean(KEY_BACKGROUND_PROTECTION, settings.backgroundProtectionEnabled)
            .putInt(KEY_SCAN_FREQUENCY, settings.scanFrequencyMinutes.coerceIn(1, 30))
            .putString(KEY_LOGO_NAME, settings.logoResourceName)
            .putString(KEY_DISPLAY_NAME, settings.displayName)
            .putBoolean(KEY_INPUT_SHIELD_ENABLED, settings.inputShieldEnabled)
            .putString(KEY_THEME_PROFILE, settings.themeProfile.name)
            .putBoolean(KEY_INSTALL_GUARD, settings.installGuardEnabled)
            .putBoolean(KEY_AGGRESSIVE_CLEANUP, settings.aggressiveCleanupEnabled)
            .putBoolean(KEY_INTERVENTION_ACTIONS, settings.interventionActionsEnabled)
            .putBoolean(KEY_REDIRECT_SHIELD, settings.redirectShieldEnabled)
            .putBoolean(KEY_COMMUNICATION_MONITOR, settings.communicationMonitorEnabled)
            .putBoolean(KEY_SMS_MONITOR, settings.smsMonitorEnabled)
            .putBoolean(KEY_CALL_MONITOR, settings.callMonitorEnabled)
            .putBoolean(KEY_EMAIL_MONITOR, settings.emailMonitorEnabled)
            .putBoolean(KEY_BROWSER_MONITOR, settings.browserMonitorEnabled)
            .putBoolean(KEY_THREAT_FEED_ENABLED, settings.threatFeedEnabled)
            .putString(KEY_THREAT_FEED_URL, settings.threatFeedUrl)
            .apply()
    }

    /**
     * Sets the password only once; later changes must go through updateShieldPassword.
     */
    fun setInitialShieldPassword(password: String): Boolean {
        if (password.length < 4) {
            return false
        }
        // A blank stored secret counts as unset here, so it would be overwritten.
        if (load().inputShieldPasswordConfigured) {
            return false
        }
        preferences.edit().putString(KEY_INPUT_SHIELD_SECRET, createSecret(password)).apply()
        return true
    }

    fun verifyShieldPassword(password: String): Boolean {
        // With no stored secret every password fails.
        val stored = preferences.getString(KEY_INPUT_SHIELD_SECRET, null) ?: return false
        return verifySecret(password, stored)
    }

    fun updateShieldPassword(currentPassword: String, newPassword: String): Boolean {
        if (newPassword.length < 4) {
            return false
        }
        // This also makes the update fail when no password has been set yet.
        if (!verifyShieldPassword(currentPassword)) {
            return false
        }
        preferences.edit().putString(KEY_INPUT_SHIELD_SECRET, createSecret(newPassword)).apply()
        return true
    }

    fun verifyDeveloperPassword(password: String): Boolean {
        // Uses the same salt:hash check against a constant, with no stored state.
        return verifySecret(password, DEVELOPER_SECRET)
    }

    private fun createSecret(password: String): String {
        // A fresh 16-byte salt per call means the same password yields a different stored string
        // each time.
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val hash = hashPassword(password, salt)
        return encodeBase64(salt) + ":" + encodeBase64(hash)
    }

    private fun verifySecret(password: String, secret: String): Boolean {
        // Base64 output never contains a colon, so a well-formed secret splits into exactly two
        // parts.
        val parts = secret.split(":")
        if (parts.size != 2) {
            return false
        }
        // A salt that is not valid Base64 makes Base64.decode throw an IllegalArgumentException
        // instead of returning false.
        val salt = decodeBase64(parts[0])
        val expectedHash = parts[1]
        val actualHash = encodeBase64(hashPassword(password, salt))
        // The hashes match only when both the password and the salt are the same.
        return actualHash == expectedHash
    }

    private fun hashPassword(password: String, salt: ByteArray): ByteArray {
        // 12,000 iterations with a 256-bit key length give a 32-byte hash, which encodes to 44
        // Base64 characters.
        val spec = PBEKeySpec(password.toCharArray(), salt, 12_000, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    private fun encodeBase64(bytes: ByteArray): String {
        // NO_WRAP keeps the encoding on one line, so the stored "salt:hash" string contains no
        // line breaks.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private fun decodeBase64(text: String): ByteArray {
        return Base64.decode(text, Base64.NO_WRAP)
    }

    /**
     * These strings are the stored preference names; renaming one makes load fall back to its
     * default for values already saved under the old name.
     */
    companion object {
        private const val KEY_DARK_THEME = "dark_theme"
        private const val KEY_NOTIFICATIONS = "notifications_enabled"
        private const val KEY_BACKGROUND_PROTECTION = "background_protection_enabled"
        private const val KEY_SCAN_FREQUENCY = "scan_frequency_minutes"
        private const val KEY_LOGO_NAME = "logo_name"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_INPUT_SHIELD_ENABLED = "input_shield_enabled"
        private const val KEY_INPUT_SHIELD_SECRET = "input_shield_secret"
        private const val KEY_THEME_PROFILE = "theme_profile"
        private const val KEY_INSTALL_GUARD = "install_guard"
        private const val KEY_AGGRESSIVE_CLEANUP = "aggressive_cleanup"
        private const val KEY_INTERVENTION_ACTIONS = "intervention_actions"
        private const val KEY_REDIRECT_SHIELD = "redirect_shield"
        private const val KEY_COMMUNICATION_MONITOR = "communication_monitor"
        private const val KEY_SMS_MONITOR = "sms_monitor"
        private const val KEY_CALL_MONITOR = "call_monitor"
        private const val KEY_EMAIL_MONITOR = "email_monitor"
        private const val KEY_BROWSER_MONITOR = "browser_monitor"
        private const val KEY_THREAT_FEED_ENABLED = "threat_feed_enabled"
        private const val KEY_THREAT_FEED_URL = "threat_feed_url"
        /**
         * Uses the same "salt:hash" Base64 format that createSecret produces, and only
         * verifyDeveloperPassword reads it.
         */
        private const val DEVELOPER_SECRET =
            "XXQtbn9Ni5DB5TNduY2y8Q==:x53LnvDWadufzdlBNVIxCjISUH0KZhWS6Zrb+RsTQyE="
    }
}
