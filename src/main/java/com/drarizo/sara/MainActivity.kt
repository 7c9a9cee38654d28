/*
 * Hosts the app's Compose UI: settings are loaded from a store once, drive the theme, and are
 * handed to the main app screen. Changes reported by that screen flow back up to the root, which
 * replaces its state and saves them, so the theme and the app recompose together. A full-screen
 * launch overlay covers the app at start and animates away after a fixed delay.
 */
package com.drarizo.sara

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.drarizo.sara.settings.SaraSettingsStore
import com.drarizo.sara.ui.app.SaraApp
import com.drarizo.sara.ui.theme.SaraTheme
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole activity content is the root composable, which owns both the settings state
        // and the overlay timer.
        setContent {
            SaraRoot()
        }
    }
}

@Composable
fun SaraRoot() {
    val context = LocalContext.current
    // remember keeps one store across recompositions, so load below reads storage only on first
    // composition; later values come only from onSettingsChange.
    val settingsStore = remember { SaraSettingsStore(context) }
    var settings by remember { mutableStateOf(settingsStore.load()) }
    var showLaunchOverlay by remember { mutableStateOf(true) }

    // Hide the launch overlay once after a short delay.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so recompositions do not restart the timer; remembered state is lost when
        // the activity is recreated, so the overlay shows again for 1,450 ms then.
        delay(1_450)
        showLaunchOverlay = false
    }

    SaraTheme(
        dark = settings.darkTheme,
        profile = settings.themeProfile,
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                SaraApp(
                    settings = settings,
                    onSettingsChange = {
                        settings = it
                        settingsStore.save(it)
                    },
                )

                // Declared after SaraApp in the Box, so it draws on top; it enters growing from
                // 96% and exits growing to 103% while fading.
                AnimatedVisibility(
                    visible = showLaunchOverlay,
                    enter = fadeIn() +
                        scaleIn(initialScale = 0.96f),
                    exit = fadeOut() +
                        scaleOut(targetScale = 1.03f),
                ) {
                    SaraLaunchOverlay()
                }
            }
        }
    }
}

@Composable
private fun SaraLaunchOverlay() {
    // A full-size Surface hides the app beneath until the exit animation ends.
    Surface(
        modifier = Modifier.fillMaxSize(),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = "Sara",
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "Correo local, claro y ordenado",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
