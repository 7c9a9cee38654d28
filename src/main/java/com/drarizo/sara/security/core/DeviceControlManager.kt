/*
 * Wraps DevicePolicyManager for this app's SaraDeviceAdminReceiver. It reports whether that admin
 * is active, builds the system intent that asks the user to activate it, and locks the screen only
 * once the admin is active.
 */
package com.drarizo.sara.security.core

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.drarizo.sara.admin.SaraDeviceAdminReceiver

class DeviceControlManager(
    private val context: Context,
) {
    private val devicePolicyManager =
        context.getSystemService(DevicePolicyManager::class.java)
    private val adminComponent = ComponentName(context, SaraDeviceAdminReceiver::class.java)

    fun isAdminActive(): Boolean =
        devicePolicyManager?.isAdminActive(adminComponent) == true

    fun buildAdminRequestIntent(): Intent {
        return Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
            putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
            putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "Acil durum kilidi ve güvenlik müdahalesi için cihaz yöneticisi yetkisi gerekiyor.",
            )
        }
    }

    /**
     * Returns false without calling lockNow when the admin is inactive or the policy manager is
     * missing. It also returns false when lockNow throws, and true otherwise.
     */
    fun lockNowIfAdmin(): Boolean {
        if (!isAdminActive()) {
            return false
        }

        return runCatching {
            devicePolicyManager?.lockNow()
            true
        }.getOrElse {
            false
        }
    }
}
