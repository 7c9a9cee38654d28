/*
 * Shows a full-screen lock prompt that asks for the shield password before the user can continue.
 * onCreate reads the optional package-name and summary extras once, then builds a Compose card
 * that keeps the typed password and any error message in remembered state. Pressing the button
 * checks the password through SaraSettingsStore: a match returns RESULT_OK and closes the screen,
 * while a mismatch shows an error and keeps the prompt open. Editing the field clears any error
 * that is showing.
 */
package com.drarizo.sara.ui.lock

import android.app.Activity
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.drarizo.sara.settings.SaraSettingsStore
import com.drarizo.sara.ui.theme.SaraTheme

class ShieldLockActivity : ComponentActivity() {

    companion object {
        /**
         * Intent extra keys that callers use to pass the target package name and a summary text;
         * both extras are optional.
         */
        const val EXTRA_PACKAGE_NAME = "extra_package_name"
        const val EXTRA_SUMMARY = "extra_summary"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once per onCreate and captured by the button's click lambda, so every unlock
        // attempt checks against the same store instance.
        val settingsStore = SaraSettingsStore(this)
        // orEmpty turns a missing extra into an empty string, so the isNotBlank checks below treat
        // absent and blank values the same way.
        val summary = intent.getStringExtra(EXTRA_SUMMARY).orEmpty()
        val packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME).orEmpty()
        setContent {
            SaraTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Color(0xEE08101E)) {
                    Box(contentAlignment = Alignment.Center) {
                        // Plain remember keeps these values across recompositions, but they start
                        // over if the activity is recreated.
                        var password by remember { mutableStateOf("") }
                        var error by remember { mutableStateOf<String?>(null) }
                        Column(
                            modifier = Modifier
                                .padding(24.dp)
                                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(28.dp))
                                .padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            Text("Sara Güvenlik Kilidi", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                            // A non-blank package name is put into the message; otherwise a
                            // generic warning appears instead.
                            Text(
                                text = if (packageName.isNotBlank()) "$packageName ekran erişimi deniyor." else "Şüpheli ekran müdahalesi algılandı.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            if (summary.isNotBlank()) {
                                Text(text = summary, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            // Each keystroke also sets error to null, so an earlier failure
                            // message disappears as soon as the user edits the password.
                            OutlinedTextField(
                                value = password,
                                onValueChange = {
                                    password = it
                                    error = null
                                },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Kalkan parolası") },
                                singleLine = true,
                                visualTransformation = PasswordVisualTransformation(),
                            )
                            // Non-null only after a failed check and until the next edit.
                            if (error != null) {
                                Text(text = error.orEmpty(), color = MaterialTheme.colorScheme.error)
                            }
                            // A failed check leaves the activity open, so the user can try again.
                            Button(onClick = {
                                if (settingsStore.verifyShieldPassword(password)) {
                                    setResult(Activity.RESULT_OK)
                                    // setResult comes before finish so the caller receives
                                    // RESULT_OK when the activity closes.
                                    finish()
                                } else {
                                    error = "Parola doğrulanamadı."
                                }
                            }) {
                                Text("Kilidi Aç")
                            }
                        }
                    }
                }
            }
        }
    }
}
