/*
 * Shows a full-screen, back-blocking screen for one flagged app, whose package name, display name
 * and summary come from the launching intent. The user can open the system uninstall dialog for
 * that package or launch ShieldLockActivity through a result launcher, and a RESULT_OK from it
 * finishes this activity. Each resume checks whether the package is still installed and closes the
 * screen once it is gone. The composable only gets plain strings and two callbacks, so all intent
 * handling and navigation stay in the activity.
 */
package com.drarizo.sara.ui.lock

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.drarizo.sara.ui.theme.SaraTheme

class NoRootThreatInterventionActivity : ComponentActivity() {
    /**
     * These keys are read from the incoming intent and reused as the extra names on the intent
     * sent to ShieldLockActivity.
     */
    companion object {
        const val EXTRA_APP_NAME = "extra_app_name"
        const val EXTRA_PACKAGE_NAME = "extra_package_name"
        const val EXTRA_SUMMARY = "extra_summary"
    }

    // A verified shield password closes this screen; any other return leaves it up.
    private val shieldLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing extras become empty strings. An empty package name yields the URI "package:" and
        // turns off the removal check in onResume.
        val packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME).orEmpty()
        // A blank or missing app name falls back to the package name, so a null name with package
        // "com.example.app" shows "com.example.app" in the text.
        val appName = intent.getStringExtra(EXTRA_APP_NAME).orEmpty().ifBlank { packageName }
        val summary = intent.getStringExtra(EXTRA_SUMMARY).orEmpty()

        // The strings are read once here and captured by the callbacks, so the screen shows them
        // for the life of this activity instance.
        setContent {
            SaraTheme {
                NoRootThreatInterventionScreen(
                    appName = appName,
                    summary = summary,
                    onUninstall = {
                        val uninstallIntent = Intent(Intent.ACTION_DELETE).apply {
                            // The "package:" URI tells ACTION_DELETE which package to offer for
                            // removal. No result comes back, so removal is detected in onResume
                            // instead.
                            data = Uri.parse("package:$packageName")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(uninstallIntent)
                    },
                    onOpenShield = {
                        val shieldIntent = Intent(this, ShieldLockActivity::class.java).apply {
                            // With CLEAR_TOP, an existing ShieldLockActivity is reused and any
                            // activities above it are finished. It stays in this task, so its
                            // result comes back here.
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            putExtra(EXTRA_PACKAGE_NAME, packageName)
                            // A blank summary is replaced by a generated sentence containing the
                            // app name, so the shield always receives non-blank text.
                            putExtra(
                                EXTRA_SUMMARY,
                                summary.ifBlank { "$appName için şifreli müdahale gerekli." }
                            )
                        }
                        shieldLauncher.launch(shieldIntent)
                    }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Back from the uninstaller: once the flagged package is gone there is nothing to hold.
        val packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME).orEmpty()
        // getPackageInfo throws when the package is not installed, and runCatching maps any throw
        // to false. This also runs on the first resume, so a package that is already missing
        // closes the screen at once.
        if (packageName.isNotBlank() && !runCatching { packageManager.getPackageInfo(packageName, 0); true }.getOrDefault(false)) {
            finish()
        }
    }
}

/**
 * Back is blocked here, so the screen is left by removing the app or unlocking the shield.
 */
@Composable
private fun NoRootThreatInterventionScreen(
    appName: String,
    summary: String,
    onUninstall: () -> Unit,
    onOpenShield: () -> Unit
) {
    // Back navigation is swallowed so the user has to pick one of the actions.
    BackHandler(enabled = true) {}

    // A light fixed background with 28dp padding; the column is centred both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF6F8FB))
            .padding(28.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Text(
                text = "Riskli uygulama durduruldu",
                style = MaterialTheme.typography.headlineMedium,
                color = Color.Black,
                textAlign = TextAlign.Center
            )
            Text(
                text = "$appName uygulaması no-root korumada kaldırma onayı bekliyor.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            // The summary line is left out entirely when blank instead of rendering empty text.
            if (summary.isNotBlank()) {
                Text(
                    text = summary,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
            }
            // A 999dp corner radius is larger than half the button height, which gives fully
            // rounded ends. The error container colour marks removal as the destructive choice.
            Button(
                onClick = onUninstall,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
            ) {
                Text("Uygulamayı kaldır")
            }
            // The outcome of this action comes back only through shieldLauncher in the activity.
            Button(
                onClick = onOpenShield,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(999.dp)
            ) {
                Text("Shield PIN ile aç")
            }
        }
    }
}
