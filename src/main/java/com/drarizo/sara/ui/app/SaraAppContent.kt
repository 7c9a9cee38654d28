/*
 * Shows one of four screens in the app's content area, chosen by the active tab held in appState,
 * and connects each screen's callbacks to handler factories or inline lambdas. Each screen reads a
 * snapshot of appState and the current settings. User actions flow back either through handlers
 * that receive the appState holder and the stores, or through onSettingsChanged as a full
 * UiSettings copy. The developer tap count and prompt flag are shared by all four tabs' tap
 * handlers, so the same counter is used whichever screen the tap comes from.
 */
package com.drarizo.sara.ui.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.drarizo.sara.security.SecurityOrchestrator
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.ReportExporter
import com.drarizo.sara.security.core.ThreatIntelStore
import com.drarizo.sara.security.core.UrlRiskAnalyzer
import com.drarizo.sara.security.core.WhitelistStore
import com.drarizo.sara.security.model.UiSettings
import com.drarizo.sara.settings.SaraSettingsStore
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own besides remembered handlers: appState, the tap counter, the prompt
 * flag and every store and launcher belong to the caller, and the caller must pass new settings
 * back in for a change from onSettingsChanged to appear.
 */
@Composable
internal fun SaraAppContent(
    innerPadding: PaddingValues,
    settings: UiSettings,
    scope: CoroutineScope,
    orchestrator: SecurityOrchestrator,
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
    eventLogStore: EventLogStore,
    context: Context,
    urlRiskAnalyzer: UrlRiskAnalyzer,
    apkPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    reportExporter: ReportExporter,
    onSettingsChanged: (UiSettings) -> Unit,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    threatIntelStore: ThreatIntelStore,
    devicePermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    settingsStore: SaraSettingsStore,
    appState: MutableState<AppUiState>,
    developerTapCount: MutableIntState,
    developerPromptVisible: MutableState<Boolean>,
    ) {
    // Reading appState.value here means any write to appState recomposes this function and can
    // switch screens. Values remembered inside a branch are forgotten when that branch leaves
    // composition, so changing tabs and coming back rebuilds every handler of that tab.
    when (appState.value.activeTab) {
        AppTab.Panel -> {
            // The screen gets appState.value, a plain snapshot, not the holder, so it can only
            // change state through the callbacks below.
            DashboardScreen(
                modifier = Modifier.padding(innerPadding),
                settings = settings,
                state = appState.value,
                onDeveloperTap = remember {
                    // Remembered with no keys, so it is built once while the Panel branch stays
                    // composed. It is handed the state holders themselves rather than their
                    // values, so later changes to the count and prompt flag are still visible to
                    // it.
                    panelDeveloperTapHandler(developerTapCount, developerPromptVisible, appState)
                },
                onScan = remember(scope, orchestrator, whitelistStore, localHashStore, eventLogStore) {
                    // The keys are the captured dependencies except appState. A handler therefore
                    // keeps the appState holder it was first built with until a key changes or the
                    // tab is left.
                    scanHandler(scope, appState, orchestrator, whitelistStore, localHashStore, eventLogStore)
                },
                onRequestRootAccess = remember(
                    scope,
                    orchestrator,
                    context,
                    whitelistStore,
                    localHashStore,
                    eventLogStore,
                ) {
                    // Context is a key here as well, so a new Context also rebuilds the root access
                    // handler.
                    requestRootAccessHandler(scope, orchestrator, context, appState, whitelistStore, localHashStore, eventLogStore)
                },
                onUninstall = remember(
                    scope,
                    context,
                    orchestrator,
                    whitelistStore,
                    localHashStore,
                    eventLogStore,
                ) {
                    // The Threats tab builds its own uninstall handler from the same factory with
                    // the same arguments; the two instances are remembered separately, one per
                    // branch.
                    uninstallHandler(scope, context, appState, orchestrator, whitelistStore, localHashStore, eventLogStore)
                },
                onWhitelistAdd = remember(whitelistStore, eventLogStore, scope, orchestrator, localHashStore) {
                    // Whitelist add gets the orchestrator, scope and hash store as well as the
                    // whitelist and log stores, and changing any of those five rebuilds it.
                    whitelistAddHandler(whitelistStore, eventLogStore, appState, scope, orchestrator, localHashStore)
                },
                onQuarantine = remember(scope, orchestrator, eventLogStore, whitelistStore, localHashStore) {
                    // The quarantine, restore and delete handlers all take the same five
                    // dependencies and the same keys, so they are always rebuilt together.
                    quarantineHandler(scope, orchestrator, eventLogStore, appState, whitelistStore, localHashStore)
                },
                onRestoreQuarantine = remember(scope, orchestrator, eventLogStore, whitelistStore, localHashStore) {
                    restoreQuarantineHandler(scope, orchestrator, eventLogStore, appState, whitelistStore, localHashStore)
                },
                onDeleteFromQuarantine = remember(
                    scope,
                    orchestrator,
                    eventLogStore,
                    whitelistStore,
                    localHashStore,
                ) {
                    // Argument order here puts appState fourth, matching the quarantine and
                    // restore factories and not the scan factory.
                    deleteFromQuarantineHandler(scope, orchestrator, eventLogStore, appState, whitelistStore, localHashStore)
                },
            )
        }

        // The Phishing tab gets only settings, the state snapshot and a logo tap handler; it has
        // no action callbacks.
        AppTab.Phishing -> {
            PhishingScreen(
                modifier = Modifier.padding(innerPadding),
                settings = settings,
                state = appState.value,
                onLogoTap = remember {
                    // This uses the same shared counter and prompt flag as the other tabs' tap
                    // handlers, so taps from different screens act on one count.
                    phishingDeveloperTapHandler(developerTapCount, developerPromptVisible, appState)
                },
            )
        }

        // The Threats tab gets the most callbacks: uninstall, whitelist, quarantine, URL analysis,
        // local hashes, APK picking and report export.
        AppTab.Tehditler -> {
            // The URL and hash text fields are not remembered lambdas: a new lambda is made on
            // each recomposition, and each keystroke writes a copy of appState with only that
            // field replaced.
            ThreatsScreen(
                modifier = Modifier.padding(innerPadding),
                settings = settings,
                state = appState.value,
                onDeveloperTap = remember {
                    threatsDeveloperTapHandler(developerTapCount, developerPromptVisible, appState)
                },
                onUninstall = remember(
                    scope,
                    context,
                    orchestrator,
                    whitelistStore,
                    localHashStore,
                    eventLogStore,
                ) {
                    // Context is keyed alongside the stores, so a new Context rebuilds the
                    // uninstall handler.
                    uninstallHandler(scope, context, appState, orchestrator, whitelistStore, localHashStore, eventLogStore)
                },
                onWhitelistAdd = remember(whitelistStore, eventLogStore, scope, orchestrator, localHashStore) {
                    whitelistAddHandler(whitelistStore, eventLogStore, appState, scope, orchestrator, localHashStore)
                },
                onWhitelistRemove = remember(whitelistStore, eventLogStore, scope, orchestrator, localHashStore) {
                    // Whitelist removal is wired only on this tab; the Panel tab offers add but
                    // not remove.
                    whitelistRemoveHandler(whitelistStore, eventLogStore, appState, scope, orchestrator, localHashStore)
                },
                onQuarantine = remember(scope, orchestrator, eventLogStore, whitelistStore, localHashStore) {
                    quarantineHandler(scope, orchestrator, eventLogStore, appState, whitelistStore, localHashStore)
                },
                onRestoreQuarantine = remember(scope, orchestrator, eventLogStore, whitelistStore, localHashStore) {
                    restoreQuarantineHandler(scope, orchestrator, eventLogStore, appState, whitelistStore, localHashStore)
                },
                onDeleteFromQuarantine = remember(scope, orchestrator, eventLogStore, whitelistStore, localHashStore) {
                    deleteFromQuarantineHandler(scope, orchestrator, eventLogStore, appState, whitelistStore, localHashStore)
                },
                onUrlInputChange = { value ->
                    appState.value = appState.value.copy(urlInput = value)
                },
                onAnalyzeUrl = remember(urlRiskAnalyzer) {
                    // Keyed only on the analyzer. The typed URL is stored in appState.urlInput by
                    // the lambda above, and that holder is what this handler receives.
                    analyzeUrlHandler(urlRiskAnalyzer, appState)
                },
                onHashInputChange = { value ->
                    appState.value = appState.value.copy(hashInput = value)
                },
                onAddLocalHash = remember(localHashStore, eventLogStore) {
                    // Like the URL field, typed hash text is stored in appState.hashInput by the
                    // preceding lambda, and this handler gets that same holder.
                    addLocalHashHandler(localHashStore, eventLogStore, appState)
                },
                onRemoveLocalHash = remember(localHashStore, eventLogStore, whitelistStore) {
                    // Unlike adding, removing a local hash also gets the whitelist store, so a new
                    // whitelist store rebuilds this handler.
                    removeLocalHashHandler(localHashStore, eventLogStore, whitelistStore, appState)
                },
                onPickApk = { apkPickerLauncher.launch("*/*") },
                onExportReport = remember(scope, eventLogStore, reportExporter, whitelistStore, localHashStore) {
                    // Export receives the event log, whitelist and hash stores along with the
                    // exporter, plus the scope it is launched on.
                    exportReportHandler(scope, eventLogStore, reportExporter, whitelistStore, localHashStore, appState)
                },
            )
        }

        // Most Settings callbacks are inline lambdas that read the settings parameter from the
        // composition that made them. Each builds one modified copy and passes it to
        // onSettingsChanged, for example toggling darkTheme from false sends a copy with darkTheme
        // true and every other field unchanged.
        AppTab.Ayarlar -> {
            // With no snapshot yet, the safe call yields null and the screen gets a null summary.
            val deviceActivity = appState.value.snapshot?.deviceActivity
            // The display name callback keeps at most 28 characters: a 40-character entry is
            // stored as its first 28, and a 10-character one is stored whole.
            SettingsScreen(
                modifier = Modifier.padding(innerPadding),
                settings = settings,
                summary = deviceActivity,
                onLogoTap = remember {
                    // This is the fourth tap handler factory built on the same counter and prompt
                    // flag.
                    settingsDeveloperTapHandler(developerTapCount, developerPromptVisible, appState)
                },
                onDisplayNameChange = { onSettingsChanged(settings.copy(displayName = it.take(28))) },
                onThemeToggle = { onSettingsChanged(settings.copy(darkTheme = !settings.darkTheme)) },
                onThemeProfileChange = { onSettingsChanged(settings.copy(themeProfile = it)) },
                onScanFrequencyChange = { minutes ->
                    val updated = settings.copy(scanFrequencyMinutes = minutes)
                    onSettingsChanged(updated)
                    if (settings.backgroundProtectionEnabled) {
                        // This runs only when background protection is already on, and passing
                        // true keeps it on after the interval change. It receives the copy just
                        // handed to onSettingsChanged, so the old interval is not saved over the
                        // new one.
                        setBackgroundProtection(onSettingsChanged, updated, context, true)
                    }
                },
                onNotificationsToggle = {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                },
                onBackgroundProtectionToggle = {
                    setBackgroundProtection(onSettingsChanged, settings, context, !settings.backgroundProtectionEnabled)
                },
                onInstallGuardToggle = { onSettingsChanged(settings.copy(installGuardEnabled = !settings.installGuardEnabled)) },
                onAggressiveCleanupToggle = { onSettingsChanged(settings.copy(aggressiveCleanupEnabled = !settings.aggressiveCleanupEnabled)) },
                onInterventionActionsToggle = { onSettingsChanged(settings.copy(interventionActionsEnabled = !settings.interventionActionsEnabled)) },
                onRedirectShieldToggle = { onSettingsChanged(settings.copy(redirectShieldEnabled = !settings.redirectShieldEnabled)) },
                onCommunicationMonitorToggle = { onSettingsChanged(settings.copy(communicationMonitorEnabled = !settings.communicationMonitorEnabled)) },
                onSmsMonitorToggle = { onSettingsChanged(settings.copy(smsMonitorEnabled = !settings.smsMonitorEnabled)) },
                onCallMonitorToggle = { onSettingsChanged(settings.copy(callMonitorEnabled = !settings.callMonitorEnabled)) },
                onEmailMonitorToggle = { onSettingsChanged(settings.copy(emailMonitorEnabled = !settings.emailMonitorEnabled)) },
                onBrowserMonitorToggle = { onSettingsChanged(settings.copy(browserMonitorEnabled = !settings.browserMonitorEnabled)) },
                onThreatFeedToggle = { onSettingsChanged(settings.copy(threatFeedEnabled = !settings.threatFeedEnabled)) },
                onThreatFeedUrlChange = { url -> onSettingsChanged(settings.copy(threatFeedUrl = url)) },
                onThreatSync = remember(
                    scope,
                    settings,
                    threatIntelStore,
                    orchestrator,
                    whitelistStore,
                    localHashStore,
                    eventLogStore,
                ) {
                    // settings is one of the keys, so any settings change, such as a new threat
                    // feed URL, rebuilds this handler and it is never left holding an older copy.
                    threatIntelUpdateHandler(scope, settings, appState, threatIntelStore, orchestrator, whitelistStore, localHashStore, eventLogStore)
                },
                onFileAccessOpen = {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:${context.packageName}"),
                        ),
                    )
                },
                onBatteryOptimizationOpen = {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:${context.packageName}"),
                        ),
                    )
                },
                onLogoChange = { name -> onSettingsChanged(settings.copy(logoResourceName = name)) },
                onInputShieldToggle = { onSettingsChanged(settings.copy(inputShieldEnabled = !settings.inputShieldEnabled)) },
                onAccessibilityOpen = { context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                onDeviceAdminOpen = { context.startActivity(orchestrator.buildDeviceAdminIntent()) },
                onSmsPermissionRequest = remember(devicePermissionsLauncher) {
                    // Rebuilt only if the launcher instance changes. The call permission request
                    // below shares the same launcher.
                    smsPermissionRequestHandler(devicePermissionsLauncher)
                },
                onCallPermissionRequest = remember(devicePermissionsLauncher) {
                    // This factory gets the same launcher as the SMS request, so both permission
                    // requests return their results to that launcher's callback.
                    callPermissionRequestHandler(devicePermissionsLauncher)
                },
                onNotificationListenerOpen = remember(context) {
                    // Keyed to context, so a new Context rebuilds the notification listener
                    // settings opener.
                    notificationListenerOpenHandler(context)
                },
                onDeveloperSettingsOpen = remember(context) {
                    // Rebuilt only when the Context changes, like the notification listener opener
                    // above.
                    developerSettingsOpenHandler(context)
                },
                onCreateShieldPassword = { password, confirm ->
                    val success = if (password == confirm) {
                        // The store is called only when both entries match, and its Boolean result
                        // becomes success. Any further rule on the password is decided by the
                        // store. On success, refreshSettings reloads from the store, so the
                        // settings held by the caller show the new password state.
                        settingsStore.setInitialShieldPassword(password)
                    } else {
                        // A mismatch never reaches the store and shows the same failure message as
                        // a rejection by the store.
                        false
                    }
                    appState.value = appState.value.copy(
                        statusMessage = if (success) "Kalkan parolası oluşturuldu." else "Parola kurulamadı. En az 4 karakter olmalı ve eşleşmelidir.",
                    )
                    if (success) refreshSettings(onSettingsChanged, settingsStore)
                },
                onChangeShieldPassword = { current, newPassword, confirm ->
                    val success = if (newPassword == confirm) {
                        // The current password goes to the store along with the new one, so
                        // checking it is the store's job; a false result, whether from a wrong
                        // current password or any other rejection, gives the failure message.
                        settingsStore.updateShieldPassword(current, newPassword)
                    } else {
                        // As with creation, a mismatch between the new password and its
                        // confirmation skips the store and skips refreshSettings.
                        false
                    }
                    appState.value = appState.value.copy(
                        statusMessage = if (success) "Kalkan parolası değiştirildi." else "Parola değiştirilemedi. Mevcut parola doğru olmalı.",
                    )
                    if (success) refreshSettings(onSettingsChanged, settingsStore)
                },
                onNoticeOpen = {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://vendor.example/legal-notice/"),
                        ),
                    )
                },
                onPrivacyPolicyOpen = {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://vendor.example/privacy"),
                        ),
                    )
                },
            )
        }
    }
}
