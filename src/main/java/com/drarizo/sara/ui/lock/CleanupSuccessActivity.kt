/*
 * Shows a full-screen confirmation that an app was stopped, with one button that closes the
 * screen. The headline is built from the app name passed in the launching intent. The activity
 * reads that name once in onCreate and passes it to a private composable, which holds no state of
 * its own.
 */
package com.drarizo.sara.ui.lock

import android.os.Bundle
import androidx.activity.ComponentActivity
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.drarizo.sara.ui.theme.SaraTheme

/**
 * Confirmation shown after root containment stopped a redirecting app. The app name extra is
 * optional.
 */
class CleanupSuccessActivity : ComponentActivity() {
    companion object {
        /**
         * This is the key callers use to put the app name on the launch intent; the value is read
         * back as a String.
         */
        const val EXTRA_APP_NAME = "extra_app_name"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing name falls back to a generic label, so the headline still names something.
        val appName = intent.getStringExtra(EXTRA_APP_NAME).orEmpty().ifBlank { "Riskli uygulama" }

        // The screen is wrapped in the app theme, so the typography and the body text colour come
        // from it.
        setContent {
            SaraTheme {
                CleanupSuccessScreen(
                    appName = appName,
                    onClose = { finish() }
                )
            }
        }
    }
}

@Composable
private fun CleanupSuccessScreen(
    appName: String,
    onClose: () -> Unit
) {
    // The background and headline colours are fixed values, not theme colours, so they stay the
    // same under a dark theme. Only the body text takes its colour from the theme.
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
            // With the fallback name, a launch without a name reads "Riskli uygulama temizlendi".
            Text(
                text = "$appName temizlendi",
                style = MaterialTheme.typography.headlineMedium,
                color = Color.Black,
                textAlign = TextAlign.Center
            )
            // Containment counts as successful when the app was removed or only disabled, so the
            // text names both outcomes.
            Text(
                text = "Beklenmeyen yönlendirme yapan uygulama kök erişimiyle durduruldu; kaldırıldı ya da devre dışı bırakıldı. Cihazınızı güvenle kullanmaya devam edebilirsiniz.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            Button(
                onClick = onClose,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(999.dp)
            ) {
                Text("Kapat")
            }
        }
    }
}
