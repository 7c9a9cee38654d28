/*
 * Shows a full-screen intervention for one flagged package when no root access is available,
 * offering a user-confirmed system uninstall, a jump to the shield screen and, when admin
 * hardening is on, a device lock. onCreate fills missing intent extras from
 * InterventionHoldStore's current hold and then reads every screen value from the intent. That
 * makes the intent the single source for both the UI and onResume. onResume checks whether the
 * package is still installed; when it is not, it clears the hold and finishes. The composable only
 * renders and forwards button presses to callbacks the activity supplies.
 */
package com.drarizo.sara.ui.lock

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.drarizo.sara.security.core.DeviceControlManager
import com.drarizo.sara.security.core.InterventionHoldStore
import com.drarizo.sara.security.core.SystemUninstallLauncher
import com.drarizo.sara.security.model.ThemeProfile
import com.drarizo.sara.ui.theme.SaraTheme

class NoRootInterventionActivity : ComponentActivity() {
    /**
     * Assigned at the start of onCreate; onResume uses it without a check because the lifecycle
     * always runs onCreate first.
     */
    private lateinit var interventionHoldStore: InterventionHoldStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        interventionHoldStore = InterventionHoldStore(this)
        // current() may return null, in which case the extras stay exactly as delivered.
        val storedHold = interventionHoldStore.current()
        // Without a target package in the intent, fall back to the stored hold
        if (storedHold != null && intent.getStringExtra(EXTRA_PACKAGE_NAME).isNullOrBlank()) {
            // Writing into the activity's own intent means later reads, including the one in
            // onResume, see the fallback values. All four fields are copied together so name,
            // summary and flag match the package, even overwriting an app name that was delivered
            // without a package.
            intent.putExtra(EXTRA_PACKAGE_NAME, storedHold.packageName)
            intent.putExtra(EXTRA_APP_NAME, storedHold.appName)
            intent.putExtra(EXTRA_SUMMARY, storedHold.summary)
            intent.putExtra(EXTRA_ADMIN_HARDENED, storedHold.adminHardened)
        }
        // Defaults to false when neither the intent nor the stored hold set the flag.
        val isAdminHardened = intent.getBooleanExtra(EXTRA_ADMIN_HARDENED, false)
        setContent {
            SaraTheme(dark = false, profile = ThemeProfile.Corporate) {
                NoRootInterventionScreen(
                    appName = intent.getStringExtra(EXTRA_APP_NAME).orEmpty(),
                    packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME).orEmpty(),
                    summary = intent.getStringExtra(EXTRA_SUMMARY).orEmpty(),
                    adminHardened = isAdminHardened,
                    onUninstallConfirm = { packageName ->
                        if (SystemUninstallLauncher.launch(this, packageName)) {
                            // Runs only when launch returns true; the activity is moved back
                            // rather than finished, so onResume re-checks the package when the
                            // user returns.
                            moveTaskToBack(true)
                        }
                    },
                    onGoToShield = { packageName, summary ->
                        val shieldIntent = Intent(this, ShieldLockActivity::class.java).apply {
                            // CLEAR_TOP brings an existing ShieldLockActivity in the task to the
                            // top instead of stacking another copy; this activity is not finished.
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
        val packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME).orEmpty()
        // Once the target package is gone, release the hold and close
        if (packageName.isNotBlank() && !runCatching { packageManager.getPackageInfo(packageName, 0); true }.getOrDefault(false)) {
            // Cleared before finishing so a later launch without extras cannot refill the screen
            // from a hold whose package is already gone.
            interventionHoldStore.clear()
            finish()
        }
    }

    companion object {
        /**
         * These keys are also used for the intent sent to ShieldLockActivity, so both screens read
         * the same extra names.
         */
        const val EXTRA_PACKAGE_NAME = "extra_package_name"
        const val EXTRA_APP_NAME = "extra_app_name"
        const val EXTRA_SUMMARY = "extra_summary"
        const val EXTRA_ADMIN_HARDENED = "extra_admin_hardened"
    }
}

/**
 * Holds no state of its own; all text and visibility follow from the parameters, and every action
 * goes back to the activity through a callback.
 */
@Composable
private fun NoRootInterventionScreen(
    appName: String,
    packageName: String,
    summary: String,
    adminHardened: Boolean,
    onUninstallConfirm: (String) -> Unit,
    onGoToShield: (String, String) -> Unit,
    onLockDevice: () -> Unit,
) {
    // The back button is ignored on this screen.
    BackHandler(enabled = true) { }

    // Background and text colours are fixed rather than taken from the theme; only the first
    // button's colour comes from the theme's primary.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(28.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Text(
                text = "Müdahale gerekli",
                style = MaterialTheme.typography.headlineMedium,
                color = Color.Black,
                textAlign = TextAlign.Center
            )

            // A blank appName switches to a generic message so the sentence never starts with an
            // empty name.
            Text(
                text = if (appName.isBlank()) {
                    "Riskli uygulama için kök erişimi yok. Kaldırma penceresi açılacak."
                } else {
                    "$appName riskli bulundu. Kök erişimi olmadan kullanıcı onaylı kaldırma gerekiyor."
                },
                style = MaterialTheme.typography.titleMedium,
                color = Color.Black,
                textAlign = TextAlign.Center
            )

            // The summary line is skipped when blank, but the second button below still passes
            // summary as it is, blank or not.
            if (summary.isNotBlank()) {
                Text(
                    text = summary,
                    style = MaterialTheme.typography.bodyLarge,
                    color = Color(0xFF445267),
                    textAlign = TextAlign.Center
                )
            }

            // Shown only when the activity passed true, which happens only when the intent or the
            // stored hold set the hardened flag.
            if (adminHardened) {
                Text(
                    text = "Cihaz yöneticisi aktif. Sara müdahale akışını daha sert koruyor ve gerektiğinde ekranı yeniden kilitleyebilir.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color(0xFF0B5CAD),
                    textAlign = TextAlign.Center
                )
            }

            // The uninstall callback gets packageName, not appName; the two arrive as separate
            // parameters.
            Button(
                onClick = { onUninstallConfirm(packageName) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            ) {
                Text("Kaldirma ekranini ac")
            }

            // The 999.dp corner radius is far larger than half the button height, so the corners
            // clamp into full pill ends; all three buttons share this shape.
            OutlinedButton(
                onClick = { onGoToShield(packageName, summary) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(999.dp)
            ) {
                Text("Hedef uygulama detaylarini ac")
            }

            // Uses the same adminHardened check as the notice above, so this button appears
            // only alongside that notice.
            if (adminHardened) {
                // Each press builds a new DeviceControlManager and calls lockNowIfAdmin on it.
                OutlinedButton(
                    onClick = onLockDevice,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(999.dp)
                ) {
                    Text("Cihaz yöneticisi iznini kaldır")
                }
            }

        }
    }
}
