/*
 * Holds the app's user settings as one immutable value. Every field has a default, so a settings
 * object can be built by naming only the fields that differ.
 */
package com.drarizo.sara.security.model

/**
 * As a data class, it compares by value and is changed through copy. The input shield password is
 * recorded only as a Boolean flag, and scan frequency is an Int in minutes.
 */
data class UiSettings(
    val darkTheme: Boolean = false,
    val notificationsEnabled: Boolean = true,
    val backgroundProtectionEnabled: Boolean = false,
    val scanFrequencyMinutes: Int = 3,
    val logoResourceName: String = "logo",
    val displayName: String = "Kullanıcı",
    val inputShieldEnabled: Boolean = false,
    val inputShieldPasswordConfigured: Boolean = false,
    val themeProfile: ThemeProfile = ThemeProfile.Corporate,
    val installGuardEnabled: Boolean = true,
    val aggressiveCleanupEnabled: Boolean = true,
    val interventionActionsEnabled: Boolean = true,
    val redirectShieldEnabled: Boolean = true,
    val communicationMonitorEnabled: Boolean = true,
    val smsMonitorEnabled: Boolean = true,
    val callMonitorEnabled: Boolean = true,
    val emailMonitorEnabled: Boolean = true,
    val browserMonitorEnabled: Boolean = true,
    val threatFeedEnabled: Boolean = false,
    val threatFeedUrl: String = ""
)
