/*
 * Turns user actions from the screens into changes on one MutableState<AppUiState>. Most actions
 * set a status message, run the slow part in withContext(Dispatchers.IO) inside a coroutine on the
 * given scope, log the outcome to EventLogStore, then write a new copy of AppUiState. They finish
 * with refreshThreatTools, so the whitelist, hash and event lists are read again from their
 * stores. Each write copies state.value as it is at that moment, so fields that another action
 * changed while the IO work ran are kept. uninstallPackage and refreshInterventionHold share the
 * hold in InterventionHoldStore: the first saves it when root removal fails, and the second clears
 * it once the package is gone.
 */
package com.drarizo.sara.ui.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.drarizo.sara.background.ProtectionForegroundService
import com.drarizo.sara.security.SecurityOrchestrator
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.InterventionHold
import com.drarizo.sara.security.core.InterventionHoldStore
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.ReportExporter
import com.drarizo.sara.security.core.SystemUninstallLauncher
import com.drarizo.sara.security.core.ThreatIntelStore
import com.drarizo.sara.security.core.UrlRiskAnalyzer
import com.drarizo.sara.security.core.WhitelistStore
import com.drarizo.sara.security.model.RiskLevel
import com.drarizo.sara.security.model.RiskyFile
import com.drarizo.sara.security.model.SecuritySnapshot
import com.drarizo.sara.security.model.UiSettings
import com.drarizo.sara.settings.SaraSettingsStore
import com.drarizo.sara.ui.lock.NoRootInterventionActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * The work behind every *Action. Slow calls run on the IO dispatcher; state is written back on the
 * caller's scope, so the screens see each outcome in AppUiState.
 */

/**
 * The developer prompt opens on the seventh tap, and the count starts again after it.
 */
internal fun onLogoTap(
    developerTapCount: MutableIntState,
    developerPromptVisible: MutableState<Boolean>,
    state: MutableState<AppUiState>,
) {
    developerTapCount.intValue += 1
    // Taps one to six only raise the count. On the seventh tap the count is 7, which is not below
    // DEVELOPER_TAP_TARGET, so it drops back to 0 and the prompt shows.
    if (developerTapCount.intValue < DEVELOPER_TAP_TARGET) return
    developerTapCount.intValue = 0
    developerPromptVisible.value = true
    state.value = state.value.copy(statusMessage = "Geliştirici konsolu için parola gerekli.")
}

/**
 * A second tap while a scan runs is ignored. A failed scan keeps the previous snapshot.
 */
internal fun runScan(
    scope: CoroutineScope,
    state: MutableState<AppUiState>,
    orchestrator: SecurityOrchestrator,
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
    eventLogStore: EventLogStore,
) {
    if (state.value.isScanning) return
    // isScanning is set on the caller's thread before the coroutine starts, so the guard above
    // sees it for a tap that comes right after this one.
    state.value = state.value.copy(isScanning = true, statusMessage = "Tam tarama sürüyor…")
    scope.launch {
        // runCatching wraps the whole IO call, so an exception from runScanTask becomes a failed
        // result that the code below handles, not an error thrown out of the coroutine.
        val result = runCatching { withContext(Dispatchers.IO) { runScanTask(orchestrator) } }
        // The level follows the worst app: any high-risk app gives High, otherwise any suspicious
        // app gives Medium, otherwise Low. For example, 0 high-risk apps and 2 suspicious apps
        // give Medium.
        result.onSuccess { snapshot ->
            eventLogStore.add(
                title = "Tam tarama",
                detail = "${snapshot.scannedApps} uygulama tarandı, ${snapshot.suspiciousApps} şüpheli, ${snapshot.fileScan.suspiciousFiles} riskli dosya.",
                level = if (snapshot.highRiskApps > 0) RiskLevel.High else if (snapshot.suspiciousApps > 0) RiskLevel.Medium else RiskLevel.Low,
            )
        }
        // A new snapshot can raise a new emergency, so an earlier dismissal does not carry over.
        state.value = state.value.copy(
            isScanning = false,
            snapshot = result.getOrNull() ?: state.value.snapshot,
            lockdownOverride = if (result.isSuccess) false else state.value.lockdownOverride,
            statusMessage = result.fold(
                onSuccess = { "Tarama tamamlandı. Güvenlik puanı: ${it.securityScore}" },
                onFailure = { "Tarama tamamlanamadı: ${it.message.orEmpty()}" },
            ),
        )
        // This runs after the log entry above is added, so the event list it reads already
        // contains the scan entry.
        refreshThreatTools(whitelistStore, localHashStore, eventLogStore, state)
    }
}

/**
 * Asks for root on the IO dispatcher and stores the answer in rootAccessState and in the
 * snapshot's rootAccess. After this call the two never disagree. A granted request is logged at
 * Medium and a refused one at Low.
 */
internal fun requestRootAccess(
    scope: CoroutineScope,
    orchestrator: SecurityOrchestrator,
    context: Context,
    state: MutableState<AppUiState>,
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
    eventLogStore: EventLogStore,
) {
    state.value = state.value.copy(statusMessage = "Kök erişimi isteniyor…")
    scope.launch {
        // There is no runCatching here, so an exception from requestRootAccessState ends the
        // coroutine before any log entry or state is written.
        val rootAccess = withContext(Dispatchers.IO) { requestRootAccessState(orchestrator) }
        eventLogStore.add("Kök erişim isteği", rootAccess.message, if (rootAccess.granted) RiskLevel.Medium else RiskLevel.Low)
        // If the snapshot is null it stays null, so before the first scan only rootAccessState
        // records the answer.
        state.value = state.value.copy(
            rootAccessState = rootAccess,
            snapshot = state.value.snapshot?.copy(rootAccess = rootAccess),
            statusMessage = rootAccess.message,
        )
        refreshThreatTools(whitelistStore, localHashStore, eventLogStore, state)
    }
}

/**
 * Root removal is tried first. Without it the package is held and the system uninstaller opens;
 * refreshInterventionHold follows the hold when the user comes back.
 */
internal fun uninstallPackage(
    scope: CoroutineScope,
    context: Context,
    state: MutableState<AppUiState>,
    orchestrator: SecurityOrchestrator,
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
    eventLogStore: EventLogStore,
    packageName: String,
) {
    scope.launch {
        // When uninstallPackageTask reports false, the code takes the branch that saves a hold and
        // opens the system uninstaller.
        val removed = withContext(Dispatchers.IO) { uninstallPackageTask(orchestrator, packageName) }
        // The finding is looked up in the current snapshot after the IO call. It supplies the
        // display name and the reasons. With no matching finding, the package name is used as the
        // name and the summary is empty.
        val finding = state.value.snapshot?.findings?.firstOrNull { it.packageName == packageName }
        val appName = finding?.appName ?: packageName
        if (removed) {
            state.value = state.value.copy(
                snapshot = state.value.snapshot?.withoutPackage(packageName)?.let {
                    it.copy(automaticActions = it.automaticActions + "$appName kaldırıldı.")
                },
                statusMessage = "$appName kaldırıldı.",
            )
        } else {
            // The hold is saved before the uninstaller opens, so refreshInterventionHold can find
            // it when the user returns. adminHardened records whether device admin was active at
            // this moment.
            InterventionHoldStore(context).save(
                InterventionHold(
                    packageName = packageName,
                    appName = appName,
                    summary = finding?.reasons?.joinToString("\n").orEmpty(),
                    adminHardened = orchestrator.isDeviceAdminActive(),
                )
            )
            // launched is false when the system screen could not be opened. The hold stays saved
            // in both cases.
            val launched = SystemUninstallLauncher.launch(context, packageName)
            // This entry is logged whether or not the uninstall screen opened.
            eventLogStore.add("Kaldırma bekliyor", "$appName için root yok; kullanıcı kaldırma onayı gerekli.", RiskLevel.Medium)
            state.value = state.value.copy(
                statusMessage = if (launched) {
                    "Root yok: $appName için sistem kaldırma ekranı açıldı."
                } else {
                    "$appName kaldırılamadı ve kaldırma ekranı açılamadı."
                },
            )
        }
        refreshThreatTools(whitelistStore, localHashStore, eventLogStore, state)
    }
}

/**
 * A blank name changes nothing. The package leaves the shown findings at once, and the analyzer
 * skips it from the next scan on.
 */
internal fun addWhitelist(
    whitelistStore: WhitelistStore,
    eventLogStore: EventLogStore,
    state: MutableState<AppUiState>,
    scope: CoroutineScope,
    orchestrator: SecurityOrchestrator,
    localHashStore: LocalHashStore,
    packageName: String,
) {
    // Trimming first means " com.x " and "com.x" are stored as the same entry.
    val name = packageName.trim()
    if (name.isBlank()) return
    whitelistStore.add(name)
    eventLogStore.add("Whitelist", "$name güvenilir listeye eklendi.")
    // Only findings are filtered here. Risky files and the other parts of the snapshot stay as
    // they are.
    state.value = state.value.copy(
        snapshot = state.value.snapshot?.withoutPackage(name),
        statusMessage = "$name whitelist'e eklendi.",
    )
    // Nothing in this action runs in a coroutine, so the store writes and the refresh all happen
    // on the caller's thread.
    refreshThreatTools(whitelistStore, localHashStore, eventLogStore, state)
}

/**
 * Trims the name and ignores a blank one, as addWhitelist does, but leaves the snapshot alone. The
 * shown findings change only when a new scan replaces the snapshot.
 */
internal fun removeWhitelist(
    whitelistStore: WhitelistStore,
    eventLogStore: EventLogStore,
    state: MutableState<AppUiState>,
    scope: CoroutineScope,
    orchestrator: SecurityOrchestrator,
    localHashStore: LocalHashStore,
    packageName: String,
) {
    val name = packageName.trim()
    if (name.isBlank()) return
    whitelistStore.remove(name)
    eventLogStore.add("Whitelist", "$name güvenilir listeden çıkarıldı.")
    state.value = state.value.copy(statusMessage = "$name whitelist'ten çıkarıldı.")
    refreshThreatTools(whitelistStore, localHashStore, eventLogStore, state)
}

/**
 * A null result from quarantineRiskyFile counts as failure. It is logged at Medium and the
 * snapshot is kept unchanged.
 */
internal fun quarantine(
    scope: CoroutineScope,
    orchestrator: SecurityOrchestrator,
    eventLogStore: EventLogStore,
    state: MutableState<AppUiState>,
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
    file: RiskyFile,
) {
    scope.launch {
        val stored = withContext(Dispatchers.IO) { quarantineRiskyFile(orchestrator, file) }
        if (stored != null) {
            eventLogStore.add("Karantina", "${file.name} karantinaya alındı.", RiskLevel.Medium)
        } else {
            eventLogStore.add("Karantina başarısız", "${file.name} okunamadı veya artık yok.", RiskLevel.Medium)
        }
        // On success the file is removed from riskyFiles by path and its new entry goes to the
        // front of quarantinedFiles, so the newest shows first. If there is no snapshot, or the
        // call failed, the current snapshot is kept.
        state.value = state.value.copy(
            snapshot = stored?.let { quarantined ->
                state.value.snapshot?.let { snapshot ->
                    snapshot.copy(
                        riskyFiles = snapshot.riskyFiles.filterNot { it.path == file.path },
                        quarantinedFiles = listOf(quarantined) + snapshot.quarantinedFiles,
                    )
                }
            } ?: state.value.snapshot,
            statusMessage = if (stored != null) "${file.name} karantinaya alındı." else "${file.name} karantinaya alınamadı.",
        )
        refreshThreatTools(whitelistStore, localHashStore, eventLogStore, state)
    }
}

/**
 * Restores one quarantined file, found by its storedPath. On success its entry is dropped from the
 * snapshot.
 */
internal fun restoreQuarantine(
    scope: CoroutineScope,
    orchestrator: SecurityOrchestrator,
    eventLogStore: EventLogStore,
    state: MutableState<AppUiState>,
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
    storedPath: String,
) {
    scope.launch {
        // This lookup is used only to name the file in messages. With no matching entry, the file
        // name comes from the stored path and the log shows an empty location.
        val original = state.value.snapshot?.quarantinedFiles?.firstOrNull { it.storedPath == storedPath }?.originalPath
        val restored = withContext(Dispatchers.IO) { restoreQuarantineTask(orchestrator, storedPath) }
        val name = File(original ?: storedPath).name
        // Only success is logged. A failure appears only in the status message.
        if (restored) {
            eventLogStore.add("Karantinadan geri yüklendi", "$name ${original.orEmpty()} konumuna geri yüklendi.", RiskLevel.Medium)
        }
        state.value = state.value.copy(
            snapshot = if (restored) state.value.snapshot?.withoutQuarantined(storedPath) else state.value.snapshot,
            statusMessage = if (restored) "$name geri yüklendi." else "$name geri yüklenemedi.",
        )
        refreshThreatTools(whitelistStore, localHashStore, eventLogStore, state)
    }
}

/**
 * Deletes a quarantined copy for good. The file named in the messages is the last segment of the
 * stored path.
 */
internal fun deleteFromQuarantine(
    scope: CoroutineScope,
    orchestrator: SecurityOrchestrator,
    eventLogStore: EventLogStore,
    state: MutableState<AppUiState>,
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
    storedPath: String,
) {
    scope.launch {
        val deleted = withContext(Dispatchers.IO) { deleteQuarantinedFile(orchestrator, storedPath) }
        val name = File(storedPath).name
        // As in restoreQuarantine, only success is logged and a failure appears only in the status
        // message.
        if (deleted) {
            eventLogStore.add("Karantinadan silindi", "$name kalıcı olarak silindi.", RiskLevel.Low)
        }
        state.value = state.value.copy(
            snapshot = if (deleted) state.value.snapshot?.withoutQuarantined(storedPath) else state.value.snapshot,
            statusMessage = if (deleted) "$name silindi." else "$name silinemedi.",
        )
        refreshThreatTools(whitelistStore, localHashStore, eventLogStore, state)
    }
}

/**
 * Runs synchronously on the caller's thread with the current urlInput. The input is not cleared,
 * so the user can edit it and scan again.
 */
internal fun scanUrl(urlRiskAnalyzer: UrlRiskAnalyzer, state: MutableState<AppUiState>) {
    val result = urlRiskAnalyzer.scan(state.value.urlInput)
    state.value = state.value.copy(urlScanResult = result, statusMessage = "URL analizi: ${result.verdict}")
}

/**
 * FileScanner compares lowercase hex digests, so the entry is stored in that form. Anything that
 * is not 64 hex characters is refused and the input is kept for correction.
 */
internal fun addLocalHash(
    localHashStore: LocalHashStore,
    eventLogStore: EventLogStore,
    state: MutableState<AppUiState>,
) {
    // Trimming and lowercasing come before the check. For example, " AB12…" with 64 hex digits
    // passes and is stored as "ab12…".
    val hash = state.value.hashInput.trim().lowercase()
    if (!hash.matches(SHA256_PATTERN)) {
        state.value = state.value.copy(statusMessage = "Geçerli bir SHA-256 gir (64 onaltılık karakter).")
        return
    }
    // On success the input is cleared and the two lists are read again directly, not through
    // refreshThreatTools, so the whitelist list keeps its current value.
    localHashStore.add(hash)
    eventLogStore.add("Yerel hash kuralı", "$hash eklendi.")
    state.value = state.value.copy(
        hashInput = "",
        localHashes = localHashStore.list(),
        eventLogs = eventLogStore.list(),
        statusMessage = "Hash kuralı eklendi.",
    )
}

/**
 * Passes the hash to the store exactly as given, with no trimming, lowercasing or pattern check.
 */
internal fun removeLocalHash(
    localHashStore: LocalHashStore,
    eventLogStore: EventLogStore,
    whitelistStore: WhitelistStore,
    state: MutableState<AppUiState>,
    hash: String,
) {
    localHashStore.remove(hash)
    eventLogStore.add("Yerel hash kuralı", "$hash kaldırıldı.")
    state.value = state.value.copy(statusMessage = "Hash kuralı kaldırıldı.")
    refreshThreatTools(whitelistStore, localHashStore, eventLogStore, state)
}

/**
 * The path of the last successful export is kept in lastReportPath. A failed export leaves the
 * previous path in place and reports the error message.
 */
internal fun exportReport(
    scope: CoroutineScope,
    eventLogStore: EventLogStore,
    reportExporter: ReportExporter,
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
    state: MutableState<AppUiState>,
) {
    scope.launch {
        // Any exception from exportReportFile becomes a failed result, as in runScan.
        val result = runCatching {
            withContext(Dispatchers.IO) { exportReportFile(reportExporter, eventLogStore, whitelistStore, localHashStore, state) }
        }
        result.onSuccess { file -> eventLogStore.add("Rapor dışa aktarıldı", file.absolutePath) }
        state.value = state.value.copy(
            lastReportPath = result.getOrNull()?.absolutePath ?: state.value.lastReportPath,
            statusMessage = result.fold(
                onSuccess = { "Rapor kaydedildi: ${it.absolutePath}" },
                onFailure = { "Rapor yazılamadı: ${it.message.orEmpty()}" },
            ),
        )
        refreshThreatTools(whitelistStore, localHashStore, eventLogStore, state)
    }
}

/**
 * Runs only while the feed switch is on. A failed sync leaves the stored feed as it was.
 */
internal fun syncThreatFeed(
    scope: CoroutineScope,
    settings: UiSettings,
    state: MutableState<AppUiState>,
    threatIntelStore: ThreatIntelStore,
    orchestrator: SecurityOrchestrator,
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
    eventLogStore: EventLogStore,
) {
    // The check uses the settings passed in, not a fresh read from the store. While the feed is
    // off, no coroutine starts and only a status message is shown.
    if (!settings.threatFeedEnabled) {
        state.value = state.value.copy(statusMessage = "Sunucu beslemesi kapalı. Eşitlemek için önce aç.")
        return
    }
    scope.launch {
        val result = runCatching { withContext(Dispatchers.IO) { syncThreatFeedTask(threatIntelStore, settings) } }
        // Success logs the rule counts at the default level. Failure logs the error message, or
        // the exception's class name when there is no message, at Medium.
        result.onSuccess { summary ->
            eventLogStore.add("Tehdit beslemesi eşitlendi", "${summary.urlRuleCount} URL, ${summary.packageRuleCount} paket kuralı, ${summary.signaturesCount} imza.")
        }.onFailure { error ->
            eventLogStore.add("Eşitleme başarısız", error.message ?: error.javaClass.simpleName, RiskLevel.Medium)
        }
        // Only threatIntel in an existing snapshot is replaced. A null lastSyncAt shows as empty
        // text.
        state.value = state.value.copy(
            snapshot = result.getOrNull()?.let { summary -> state.value.snapshot?.copy(threatIntel = summary) } ?: state.value.snapshot,
            statusMessage = result.fold(
                onSuccess = { "${it.source} eşitlendi: ${it.lastSyncAt.orEmpty()}" },
                onFailure = { "Eşitleme başarısız, mevcut kurallar korunuyor: ${it.message ?: it.javaClass.simpleName}" },
            ),
        )
        refreshThreatTools(whitelistStore, localHashStore, eventLogStore, state)
    }
}

/**
 * Both permission requests go through the same launcher, and its result callback receives the map
 * of granted permissions. Only the requested permission differs.
 */
internal fun requestSmsPermission(devicePermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    devicePermissionsLauncher.launch(arrayOf(Manifest.permission.RECEIVE_SMS))
}

internal fun requestCallPermission(devicePermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    devicePermissionsLauncher.launch(arrayOf(Manifest.permission.READ_PHONE_STATE))
}

/**
 * These two only open a system screen and check nothing afterwards. No new-task flag is added, so
 * the context must be able to start activities without one, such as an Activity.
 */
internal fun openNotificationListenerSettings(context: Context) {
    context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
}

internal fun openDeveloperSettings(context: Context) {
    context.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
}

/**
 * Re-reads the lists the Threats tab shows from their stores.
 */
internal fun refreshThreatTools(
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
    eventLogStore: EventLogStore,
    state: MutableState<AppUiState>,
) {
    // Only these three lists change. The snapshot and the status message are carried over from the
    // current state.
    state.value = state.value.copy(
        whitelistPackages = whitelistStore.list(),
        localHashes = localHashStore.list(),
        eventLogs = eventLogStore.list(),
    )
}

/**
 * While the held package is installed the intervention screen opens again. Once it is gone the
 * hold is cleared and the removal logged.
 */
internal fun refreshInterventionHold(context: Context, eventLogStore: EventLogStore, state: MutableState<AppUiState>) {
    // A new store is built from the context on each call and reads whichever hold was last saved.
    val holdStore = InterventionHoldStore(context)
    val hold = holdStore.current() ?: return
    // getPackageInfo throws when the package is not installed, so a failed call means the package
    // was removed.
    val installed = runCatching { context.packageManager.getPackageInfo(hold.packageName, 0) }.isSuccess
    if (installed) {
        // FLAG_ACTIVITY_NEW_TASK lets the screen start from a context that is not an Activity.
        context.startActivity(
            Intent(context, NoRootInterventionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        return
    }
    // The hold is cleared first, so later calls find no hold and return at once.
    holdStore.clear()
    eventLogStore.add("Uygulama silindi", "${hold.appName} kullanıcı onayıyla kaldırıldı.", RiskLevel.High)
    state.value = state.value.copy(
        snapshot = state.value.snapshot?.withoutPackage(hold.packageName),
        eventLogs = eventLogStore.list(),
        statusMessage = "${hold.appName} kaldırıldı.",
    )
}

/**
 * Saves the switch and starts or stops the protection service to match it. Starting a running
 * service again makes it pick up the saved interval.
 */
internal fun setBackgroundProtection(
    onSettingsChanged: (UiSettings) -> Unit,
    settings: UiSettings,
    context: Context,
    enabled: Boolean,
) {
    // The new switch value goes to onSettingsChanged before the service is started or stopped.
    onSettingsChanged(settings.copy(backgroundProtectionEnabled = enabled))
    val intent = Intent(context, ProtectionForegroundService::class.java)
    if (enabled) {
        // ContextCompat uses startForegroundService where the platform requires it. The service
        // must then call startForeground promptly, or the system stops it.
        ContextCompat.startForegroundService(context, intent)
    } else {
        context.stopService(intent)
    }
}

/**
 * Sends the stored settings through the same onSettingsChanged callback that
 * setBackgroundProtection uses.
 */
internal fun refreshSettings(onSettingsChanged: (UiSettings) -> Unit, settingsStore: SaraSettingsStore) {
    onSettingsChanged(settingsStore.load())
}

/**
 * Returns a new snapshot and leaves the receiver unchanged. Every finding with this package name
 * is removed, so duplicates go as well.
 */
private fun SecuritySnapshot.withoutPackage(packageName: String) =
    copy(findings = findings.filterNot { it.packageName == packageName })

/**
 * Works like withoutPackage, but matches quarantined entries by storedPath.
 */
private fun SecuritySnapshot.withoutQuarantined(storedPath: String) =
    copy(quarantinedFiles = quarantinedFiles.filterNot { it.storedPath == storedPath })

/**
 * onLogoTap compares the running count with this value, so changing it changes how many taps open
 * the prompt.
 */
private const val DEVELOPER_TAP_TARGET = 7
/**
 * matches() requires the whole string to fit, so only exactly 64 characters from 0-9 and a-f pass.
 * Uppercase input passes only because addLocalHash lowercases it first.
 */
private val SHA256_PATTERN = Regex("[0-9a-f]{64}")
