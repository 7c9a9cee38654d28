/*
 * Reads the developer-options and ADB global settings and the keyguard's secure-lock state, then
 * packs the three flags into one summary.
 */
package com.drarizo.sara.security.core

import android.app.KeyguardManager
import android.content.Context
import android.provider.Settings

import com.drarizo.sara.security.model.DeviceIntegritySummary

class DeviceIntegrityInspector(private val context: Context) {
    fun inspect(): DeviceIntegritySummary {
        val resolver = context.contentResolver
        val keyguardManager = context.getSystemService(KeyguardManager::class.java)
        // If a settings read throws, that flag counts as off rather than failing the inspection. A
        // missing KeyguardManager makes deviceSecure false.
        val developerMode = runCatching {
            Settings.Global.getInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
        }.getOrDefault(false)
        val adbEnabled = runCatching {
            Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) == 1
        }.getOrDefault(false)
        val deviceSecure = keyguardManager?.isDeviceSecure == true

        return DeviceIntegritySummary(
            developerOptionsEnabled = developerMode,
            adbEnabled = adbEnabled,
            deviceSecure = deviceSecure,
        )
    }
}
