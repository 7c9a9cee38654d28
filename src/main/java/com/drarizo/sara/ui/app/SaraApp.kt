package com.drarizo.sara.ui.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.drarizo.sara.security.SecurityOrchestrator
import com.drarizo.sara.security.core.DeveloperDiagnostics
import com.drarizo.sara.security.core.DeveloperPreset
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.FileScanner
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.ReportExporter
import com.drarizo.sara.security.core.ThreatIntelStore
import com.drarizo.sara.security.core.UrlRiskAnalyzer
import com.drarizo.sara.security.core.WhitelistStore
import com.drarizo.sara.security.model.UiSettings
import com.drarizo.sara.settings.SaraSettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the screen state, the stores and the activity-result launchers, and frames the active tab
 * with the status line and the bottom tab bar. Settings live in SaraRoot and come back through
 * onSettingsChange.
 */
@Composable
fun SaraApp(settings: UiSettings, onSettingsChange: (UiSettings) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val orchestrator = remember { SecurityOrchestrator(context) }
    val whitelistStore = remember { WhitelistStore(context) }
    val localHashStore = remember { LocalHashStore(context) }
    val eventLogStore = remember { EventLogStore(context) }
    val urlRiskAnalyzer = remember { UrlRiskAnalyzer(context) }
    val reportExporter = remember { ReportExporter(context) }
    val threatIntelStore = remember { ThreatIntelStore(context) }
    val settingsStore = remember { SaraSettingsStore(context) }
    val fileScanner = remember { FileScanner(context) }
    val appState = remember { mutableStateOf(AppUiState()) }
    val developerTapCount = remember { mutableIntStateOf(0) }
    val developerPromptVisible = remember { mutableStateOf(false) }
    val developerConsoleVisible = remember { mutableStateOf(false) }

    val apkPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // A cancelled picker returns null and changes nothing.
        if (uri != null) scope.launch { scanPickedApk(eventLogStore, fileScanner, uri, appState) }
    }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onSettingsChange(settings.copy(notificationsEnabled = granted))
    }
    val devicePermissionsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        appState.value = appState.value.copy(
            statusMessage = if (results.isNotEmpty() && results.values.all { it }) "İzin verildi." else "İzin verilmedi.",
        )
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = ThreatRefreshObserver(whitelistStore, localHashStore, eventLogStore, appState) {
            refreshInterventionHold(context, eventLogStore, appState)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    Scaffold(
        bottomBar = {
            Column(modifier = Modifier.navigationBarsPadding()) {
                appState.value.statusMessage?.let { message ->
                    // Tapping the line dismisses it.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp)
                            .clickable { appState.value = appState.value.copy(statusMessage = null) },
                        shape = RoundedCornerShape(16.dp),
                        color = MaterialTheme.colorScheme.inverseSurface,
                    ) {
                        Text(message, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.inverseOnSurface)
                    }
                }
                SaraBottomBar(
                    activeTab = appState.value.activeTab,
                    onTabSelected = { tab -> appState.value = appState.value.copy(activeTab = tab) },
                )
            }
        },
    ) { innerPadding ->
        SaraAppContent(
            innerPadding = innerPadding,
            settings = settings,
            scope = scope,
            orchestrator = orchestrator,
            whitelistStore = whitelistStore,
            localHashStore = localHashStore,
            eventLogStore = eventLogStore,
            context = context,
            urlRiskAnalyzer = urlRiskAnalyzer,
            apkPickerLauncher = apkPickerLauncher,
            reportExporter = reportExporter,
            onSettingsChanged = onSettingsChange,
            notificationPermissionLauncher = notificationPermissionLauncher,
            threatIntelStore = threatIntelStore,
            devicePermissionsLauncher = devicePermissionsLauncher,
            settingsStore = settingsStore,
            appState = appState,
            developerTapCount = developerTapCount,
            developerPromptVisible = developerPromptVisible,
        )
    }

    val snapshot = appState.value.snapshot
    if (snapshot?.requiresEmergencyLockdown == true && !appState.value.lockdownOverride) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Acil durum") },
            text = {
                Text(
                    "Kök, erişilebilirlik veya ekran yetkisi taşıyan yüksek riskli bir uygulama bulundu. " +
                        "Uygulamayı kaldır ve cihazı kilitle.\n" + snapshot.automaticActions.joinToString("\n") { "• $it" },
                )
            },
            confirmButton = {
                TextButton(onClick = { appState.value = appState.value.copy(lockdownOverride = true) }) {
                    Text("Anladım, kapat")
                }
            },
        )
    }

    if (developerPromptVisible.value) {
        DeveloperPrompt(
            onVerify = { password ->
                // Only the fixed developer secret opens the console.
                val verified = settingsStore.verifyDeveloperPassword(password)
                if (verified) {
                    developerPromptVisible.value = false
                    developerConsoleVisible.value = true
                }
                verified
            },
            onDismiss = { developerPromptVisible.value = false },
        )
    }
    if (developerConsoleVisible.value) {
        DeveloperConsole(onDismiss = { developerConsoleVisible.value = false })
    }
}

@Composable
private fun SaraBottomBar(activeTab: AppTab, onTabSelected: (AppTab) -> Unit) {
    val isDragging = remember { mutableStateOf(false) }
    val dragOffsetPx = remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .pointerInput(activeTab, BottomTabsDragHandler(AppTab.entries, activeTab, isDragging, dragOffsetPx, onTabSelected)),
    ) {
        BottomTabsContent(AppTab.entries, density, activeTab, isDragging, dragOffsetPx, onTabSelected)
    }
}

/**
 * onVerify returns whether the password was accepted; a refusal keeps the prompt open with a
 * message.
 */
@Composable
private fun DeveloperPrompt(onVerify: (String) -> Boolean, onDismiss: () -> Unit) {
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Geliştirici doğrulaması") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = password,
                    onValueChange = {
                        password = it
                        error = null
                    },
                    label = { Text("Geliştirici parolası") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = { if (!onVerify(password)) error = "Geliştirici parolası doğrulanamadı." }) {
                Text("Doğrula")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Vazgeç") } },
    )
}

/**
 * Runs the diagnostic presets and the guarded shell off the main thread and shows the last output.
 */
@Composable
private fun DeveloperConsole(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val diagnostics = remember { DeveloperDiagnostics(context) }
    val developerShellInput = remember { mutableStateOf("") }
    var output by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Geliştirici konsolu") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                DeveloperPreset.entries.forEach { preset ->
                    OutlinedButton(
                        onClick = { scope.launch { output = withContext(Dispatchers.IO) { runDeveloperPresetTask(diagnostics, preset) } } },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(preset.title) }
                }
                OutlinedTextField(
                    value = developerShellInput.value,
                    onValueChange = { developerShellInput.value = it },
                    label = { Text("Kabuk komutu") },
                    singleLine = true,
                )
                OutlinedButton(
                    onClick = { scope.launch { output = withContext(Dispatchers.IO) { runDeveloperShellTask(diagnostics, developerShellInput) } } },
                ) { Text("Çalıştır") }
                if (output.isNotBlank()) Text(output, style = MaterialTheme.typography.bodyMedium)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Kapat") } },
    )
}
