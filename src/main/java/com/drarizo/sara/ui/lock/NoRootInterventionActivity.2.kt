package com.drarizo.sara.ui.lock

import androidx.activity.compose.BackHandler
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

/**
 * Full-screen prompt shown when there is no root access, so removal must go through the user. The
 * buttons pass package names to the callbacks rather than acting on them here.
 */
@Composable
private fun NoRootInterventionScreen(
    riskyPackageName: String,
    targetPackageName: String,
    targetLabel: String,
    deviceAdminActive: Boolean,
    onOpenUninstall: (String) -> Unit,
    onOpenSystemDetails: (String, String) -> Unit,
    onDisableDeviceAdmin: () -> Unit,
) {
    // The back button is ignored on this screen.
    BackHandler(enabled = true) { }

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

            // A blank riskyPackageName switches to a generic message so the sentence never starts
            // with an empty name.
            Text(
                text = if (riskyPackageName.isBlank()) {
                    "Riskli uygulama için kök erişimi yok. Kaldırma penceresi açılacak."
                } else {
                    "$riskyPackageName riskli bulundu. Kök erişimi olmadan kullanıcı onaylı kaldırma gerekiyor."
                },
                style = MaterialTheme.typography.titleMedium,
                color = Color.Black,
                textAlign = TextAlign.Center
            )

            // The label line is skipped when blank, but the details button below still passes
            // targetLabel as it is, blank or not.
            if (targetLabel.isNotBlank()) {
                Text(
                    text = targetLabel,
                    style = MaterialTheme.typography.bodyLarge,
                    color = Color(0xFF445267),
                    textAlign = TextAlign.Center
                )
            }

            if (deviceAdminActive) {
                Text(
                    text = "Cihaz yöneticisi aktif. Sara müdahale akışını daha sert koruyor ve gerektiğinde ekranı yeniden kilitleyebilir.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color(0xFF0B5CAD),
                    textAlign = TextAlign.Center
                )
            }

            // The uninstall callback gets targetPackageName, not riskyPackageName; the two arrive
            // as separate parameters.
            Button(
                onClick = { onOpenUninstall(targetPackageName) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            ) {
                Text("Kaldirma ekranini ac")
            }

            OutlinedButton(
                onClick = { onOpenSystemDetails(targetPackageName, targetLabel) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(999.dp)
            ) {
                Text("Hedef uygulama detaylarini ac")
            }

            // Uses the same deviceAdminActive check as the notice above, so this button appears
            // only alongside that notice.
            if (deviceAdminActive) {
                OutlinedButton(
                    onClick = onDisableDeviceAdmin,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(999.dp)
                ) {
                    Text("Cihaz yöneticisi iznini kaldır")
                }
            }

        }
    }
}
