package com.drarizo.sara.security.core

import android.content.Context

/**
 * Remembers the package whose removal waits for the user, so the intervention screen can be shown
 * again until that package is gone.
 */
class InterventionHoldStore(context: Context) {
    private val preferences = context.getSharedPreferences("sara_intervention_hold", Context.MODE_PRIVATE)

    /**
     * A blank stored package name means there is no hold.
     */
    fun current(): InterventionHold? {
        val packageName = preferences.getString(KEY_PACKAGE_NAME, null)
        if (packageName.isNullOrBlank()) return null
        return InterventionHold(
            packageName = packageName,
            appName = preferences.getString(KEY_APP_NAME, null) ?: packageName,
            summary = preferences.getString(KEY_SUMMARY, null).orEmpty(),
            adminHardened = preferences.getBoolean(KEY_ADMIN_HARDENED, false),
        )
    }

    /**
     * Replaces any earlier hold, and a new hold starts with no uninstall flow opened yet.
     */
    fun save(hold: InterventionHold) {
        preferences.edit()
            .putString(KEY_PACKAGE_NAME, hold.packageName)
            .putString(KEY_APP_NAME, hold.appName)
            .putString(KEY_SUMMARY, hold.summary)
            .putBoolean(KEY_ADMIN_HARDENED, hold.adminHardened)
            .putLong(KEY_UNINSTALL_FLOW_STARTED_AT, 0L)
            .apply()
    }

    fun markUninstallFlowStarted() {
        preferences.edit().putLong(KEY_UNINSTALL_FLOW_STARTED_AT, System.currentTimeMillis()).apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    companion object {
        private const val KEY_PACKAGE_NAME = "package_name"
        private const val KEY_APP_NAME = "app_name"
        private const val KEY_SUMMARY = "summary"
        private const val KEY_ADMIN_HARDENED = "admin_hardened"
        private const val KEY_UNINSTALL_FLOW_STARTED_AT = "uninstall_flow_started_at"
    }
}
