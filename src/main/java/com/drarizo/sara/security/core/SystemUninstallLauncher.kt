/*
 * Opens the system uninstall screen for a package, trying ACTION_DELETE first and then
 * ACTION_UNINSTALL_PACKAGE. It returns true as soon as one start succeeds.
 */
package com.drarizo.sara.security.core

import android.content.Context
import android.content.Intent
import android.net.Uri

object SystemUninstallLauncher {
    fun launch(context: Context, packageName: String): Boolean {
        if (packageName.isBlank()) return false
        // The mark is recorded before any start is attempted, so it stays even when both intents
        // fail.
        InterventionHoldStore(context.applicationContext).markUninstallFlowStarted()

        val intents = listOf(
            Intent(Intent.ACTION_DELETE),
            Intent(Intent.ACTION_UNINSTALL_PACKAGE)
        ).onEach { intent ->
            intent.data = Uri.parse("package:$packageName")
            // NEW_TASK lets a non-Activity context start the screen.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        }

        for (intent in intents) {
            // Catching the exception lets the second intent be tried.
            val started = runCatching {
                context.startActivity(intent)
                true
            }.getOrDefault(false)
            if (started) return true
        }
        return false
    }
}
