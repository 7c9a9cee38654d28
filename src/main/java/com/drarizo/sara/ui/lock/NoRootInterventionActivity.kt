package com.drarizo.sara.ui.lock

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.drarizo.sara.security.core.DeviceControlManager
import com.drarizo.sara.security.core.InterventionHoldStore
import com.drarizo.sara.security.core.SystemUninstallLauncher
import com.drarizo.sara.security.model.ThemeProfile
import com.drarizo.sara.ui.theme.SaraTheme

/**
 * Screen shown for a held package, with actions to uninstall it, open the shield lock, or lock the
 * device.
 */
class NoRootInterventionActivity : ComponentActivity() {
    private lateinit var interventionHoldStore: InterventionHoldStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        interventionHoldStore = InterventionHoldStore(this)
        val storedHold = interventionHoldStore.current()
        // Without a target package in the intent, fall back to the stored hold
        if (storedHold != null && intent.getStringExtra(EXTRA_PACKAGE_NAME).isNullOrBlank()) {
            // Writing the stored hold into this activity's own intent means the screen and
            // onResume read the same target.
            intent.putExtra(EXTRA_PACKAGE_NAME, storedHold.packageName)
            intent.putExtra(EXTRA_APP_NAME, storedHold.appName)
            intent.putExtra(EXTRA_SUMMARY, storedHold.summary)
            intent.putExtra(EXTRA_ADMIN_HARDENED, storedHold.adminHardened)
        }
        // A missing extra counts as not hardened.
        val isAdminHardened = intent.getBooleanExtra(EXTRA_ADMIN_HARDENED, false)
        setContent {
            SaraTheme(forceDark = false, themeProfile = ThemeProfile.Corporate) {
                NoRootInterventionScreen(
                    appName = intent.getStringExtra(EXTRA_APP_NAME).orEmpty(),
                    packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME).orEmpty(),
                    summary = intent.getStringExtra(EXTRA_SUMMARY).orEmpty(),
                    adminHardened = isAdminHardened,
                    onUninstallConfirm = { packageName ->
                        if (SystemUninstallLauncher.launch(this, packageName)) {
                            // Only backgrounded when the uninstaller started, so this screen stays
                            // in the task and onResume checks again on return.
                            moveTaskToBack(true)
                        }
                    },
                    onGoToShield = { packageName, summary ->
                        val shieldIntent = Intent(this, ShieldLockActivity::class.java).apply {
                            // CLEAR_TOP removes any activities above an existing
                            // ShieldLockActivity in its task.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            putExtra(EXTRA_PACKAGE_NAME, packageName)
                            putExtra(
                                EXTRA_SUMMARY,
                                summary.ifBlank { "$packageName için kalkan doğrulaması gerekli." }
                            )
                        }
                        startActivity(shieldIntent)
                    },
                    onLockDevice = {
                        DeviceControlManager(this).lockNowIfAdmin()
                    }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A blank name skips the check, so the screen stays open. Any failure of getPackageInfo,
        // not just a missing package, counts as uninstalled and clears the hold.
        val packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME).orEmpty()
        // Once the target package is gone, release the hold and close
        if (packageName.isNotBlank() && !runCatching { packageManager.getPackageInfo(packageName, 0); true }.getOrDefault(false)) {
            interventionHoldStore.clear()
            finish()
        }
    }

    companion object {
        const val EXTRA_PACKAGE_NAME = "extra_package_name"
        const val EXTRA_APP_NAME = "extra_app_name"
        const val EXTRA_SUMMARY = "extra_summary"
        const val EXTRA_ADMIN_HARDENED = "extra_admin_hardened"
    }
}
