/*
 * Runs a device security scan by collecting results from the core detectors and stores, turning
 * them into Turkish action messages, and returning one SecuritySnapshot with a 0–100 score.
 * runFullScan reads settings first and gathers root, integrity, package inventory, app, file and
 * peripheral data. It then applies rules that may log events, show notices, try root uninstalls
 * and lock the screen. When cleanup is on and produced actions, it analyzes apps again before
 * scoring. The other public methods pass user requests to the root, quarantine and device-admin
 * helpers, and uninstallRiskApp also logs and notifies on success.
 */
package com.drarizo.sara.security

import android.content.Context
import android.content.Intent
import com.drarizo.sara.security.core.AppRiskAnalyzer
import com.drarizo.sara.security.core.DeviceActivityStore
import com.drarizo.sara.security.core.DeviceControlManager
import com.drarizo.sara.security.core.DeviceIntegrityInspector
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.FileScanner
import com.drarizo.sara.security.core.PeripheralGuard
import com.drarizo.sara.security.core.QuarantineManager
import com.drarizo.sara.security.core.RootAccessManager
import com.drarizo.sara.security.core.RootDetector
import com.drarizo.sara.security.core.ThreatAlertNotifier
import com.drarizo.sara.security.core.ThreatIntelStore
import com.drarizo.sara.security.model.DeviceIntegritySummary
import com.drarizo.sara.security.model.QuarantinedFile
import com.drarizo.sara.security.model.RiskLevel
import com.drarizo.sara.security.model.RiskyFile
import com.drarizo.sara.security.model.RootAccessState
import com.drarizo.sara.security.model.RootState
import com.drarizo.sara.security.model.SecuritySnapshot
import com.drarizo.sara.settings.SaraSettingsStore
import java.text.DateFormat
import java.util.Date

class SecurityOrchestrator(context: Context) {
    /**
     * Kept only for the two static accessibility and notification-listener checks done at the end
     * of runFullScan.
     */
    private val appContext = context.applicationContext
    private val appRiskAnalyzer = AppRiskAnalyzer(context)
    private val rootDetector = RootDetector(context)
    private val fileScanner = FileScanner(context)
    private val rootAccessManager = RootAccessManager()
    private val quarantineManager = QuarantineManager(context)
    private val peripheralGuard = PeripheralGuard(context)
    private val deviceControlManager = DeviceControlManager(context)
    private val deviceIntegrityInspector = DeviceIntegrityInspector(context)
    private val deviceActivityStore = DeviceActivityStore(context)
    private val threatIntelStore = ThreatIntelStore(context)
    /**
     * Unlike the other helpers, which receive the context as passed in, the settings store is
     * built from the application context.
     */
    private val settingsStore = SaraSettingsStore(context.applicationContext)
    private val eventLogStore = EventLogStore(context)
    private val threatAlertNotifier = ThreatAlertNotifier(context)

    fun runFullScan(): SecuritySnapshot {
        // Settings are loaded once here, and every rule below checks this copy, so a setting
        // changed while the scan runs does not affect it.
        val settings = settingsStore.load()
        val rootState = rootDetector.detect()
        val rootAccessState = rootAccessManager.detectAvailability()
        val deviceIntegrity = deviceIntegrityInspector.inspect()
        val currentPackages = appRiskAnalyzer.installedPackageNames()
        // The returned list is what later checks treat as newly seen packages: the install guard
        // message and the fake-finance notice condition both read it.
        val newPackages = deviceActivityStore.updatePackageInventory(currentPackages)
        val deviceActivity = deviceActivityStore.summary()
        val threatIntel = threatIntelStore.summary()
        // Declared var because the cleanup branch may replace both values with a fresh analysis
        // after removals.
        var (installedAppCount, appFindings) = appRiskAnalyzer.analyzeInstalledApps()
        val (fileScanSummary, fileFindings) = fileScanner.scan()
        val immediateActions = mutableListOf<String>()
        val peripheralAlerts = peripheralGuard.detect()

        if (settings.installGuardEnabled && newPackages.isNotEmpty()) {
            // Only the first three names go into the message and the log, so five new packages
            // show as three names.
            immediateActions += "Yeni paket algılandı: ${newPackages.take(3).joinToString(", ")}"
            eventLogStore.add("Yeni paket algılandı", newPackages.take(3).joinToString(", "), RiskLevel.Medium)
        }
        if (deviceIntegrity.adbEnabled) {
            immediateActions += "ADB açık."
        }
        if (deviceIntegrity.developerOptionsEnabled) {
            immediateActions += "Geliştirici seçenekleri açık."
        }
        if (settings.emailMonitorEnabled && !deviceActivity.notificationAccessEnabled) {
            immediateActions += "E-posta bildirimi izlemesi için bildirim dinleyici kapalı."
        }
        // Accessibility is required when either browser monitoring or the install guard is on, so
        // one message covers both features.
        if ((settings.browserMonitorEnabled || settings.installGuardEnabled) && !deviceActivity.accessibilityWatchEnabled) {
            immediateActions += "Tarayıcı ve yükleyici izlemesi için erişilebilirlik etkin değil."
        }
        // The test is a case-insensitive substring match on reason text, so it depends on the
        // wording the analyzer produces; renaming those reasons silently disables this rule.
        if (appFindings.any { finding -> finding.reasons.any { it.contains("ad display", true) || it.contains("reklam", true) || it.contains("pop-up", true) } }) {
            immediateActions += "Agresif reklam gösterimi veya ad display davranışı tespit edildi."
        }
        // Only the first matching finding is reported, so at most one fake-finance message and one
        // notice appear per scan.
        val fakeCriticalDataFinding = appFindings.firstOrNull { finding ->
            finding.reasons.any {
                it.contains("Finans", true) ||
                    it.contains("döviz", true) ||
                    it.contains("kritik veri", true) ||
                    it.contains("calculator", true) ||
                    it.contains("hesap makinesi", true) ||
                    it.contains("masum", true)
            }
        }
        if (fakeCriticalDataFinding != null) {
            immediateActions += "${fakeCriticalDataFinding.appName} kritik veri toplayabilecek sahte finans veya servis profili gösteriyor."
            // The notice fires only for a package first seen in this scan or one scoring at least
            // 100. Its id is the package hash XORed with a nonzero constant, so it always differs
            // from the uninstall notice id for the same package.
            if (settings.interventionActionsEnabled && (newPackages.contains(fakeCriticalDataFinding.packageName) || fakeCriticalDataFinding.riskScore >= 100)) {
                threatAlertNotifier.showActionNotice(
                    "Kritik veri riski",
                    "${fakeCriticalDataFinding.appName} sahte finans veya masum görünen servis kılığıyla hassas verilere erişmeye çalışabilir.",
                    fakeCriticalDataFinding.packageName.hashCode() xor 0x51A2
                )
            }
        }

        if (settings.aggressiveCleanupEnabled) {
            // Each finding scoring at least 100 gets exactly one uninstall attempt, and every
            // attempt adds an action message whatever its outcome.
            appFindings.filter { it.riskScore >= 100 }.forEach { finding ->
                val uninstallResult = rootAccessManager.attemptAutoUninstall(finding.packageName)
                if (uninstallResult.success) {
                    immediateActions += "${finding.appName} otomatik olarak kaldırıldı."
                    eventLogStore.add("Uygulama silindi", "${finding.appName} arka plan taramasında otomatik kaldırıldı.", RiskLevel.High)
                    threatAlertNotifier.showActionNotice(
                        "Riskli uygulama kaldırıldı",
                        "${finding.appName} arka plan taramasında otomatik silindi.",
                        finding.packageName.hashCode()
                    )
                } else if (uninstallResult.rootGranted) {
                    immediateActions += "${finding.appName} için otomatik silme başarısız: ${uninstallResult.output}"
                    eventLogStore.add("Silme başarısız", "${finding.appName} için otomatik silme denendi ama tamamlanamadı.", RiskLevel.Medium)
                } else {
                    immediateActions += "${finding.appName} için root yok, kaldırma intenti gerekli."
                    eventLogStore.add("Kaldırma bekliyor", "${finding.appName} için root yok; kullanıcı kaldırma onayı gerekli.", RiskLevel.Medium)
                }
            }
            // Re-analyze so the snapshot reflects any removals.
            if (immediateActions.isNotEmpty()) {
                val (refreshedAppCount, refreshedAppFindings) = appRiskAnalyzer.analyzeInstalledApps()
                installedAppCount = refreshedAppCount
                appFindings = refreshedAppFindings
            }
        }

        // This is evaluated after the possible re-analysis, so apps removed above no longer count
        // toward the emergency lock.
        val dangerousRootApps = appFindings.any { finding ->
            finding.riskScore >= 100 && finding.reasons.any { it.contains("Kök", true) || it.contains("erişim", true) || it.contains("Ekran", true) }
        }
        // lockNowIfAdmin is only called when a dangerous app exists. requiresEmergencyLockdown
        // reports that condition even when the lock did not happen.
        if (dangerousRootApps && deviceControlManager.lockNowIfAdmin()) {
            immediateActions += "Acil durumda ekran kilitlendi."
            eventLogStore.add("Acil kilit", "Yüksek risk nedeniyle cihaz yöneticisi üzerinden kilit uygulandı.", RiskLevel.High)
        }

        val overallScore = buildSecurityScore(
            appFindings = appFindings,
            fileScanSuspicious = fileScanSummary.suspiciousFiles,
            rootState = rootState,
            deviceIntegrity = deviceIntegrity
        )
        // Counts every finding that is not Low, so Medium and High findings both count as
        // suspicious.
        val suspiciousApps = appFindings.count { it.level != RiskLevel.Low }
        val highRiskApps = appFindings.count { it.level == RiskLevel.High }

        // The two flags are re-read from live system state for the snapshot, but the rules above
        // used the values stored in deviceActivity.
        val enrichedDeviceActivity = deviceActivity.copy(
            accessibilityWatchEnabled = DeviceActivityStore.isAccessibilityServiceEnabled(appContext),
            notificationAccessEnabled = DeviceActivityStore.isNotificationListenerEnabled(appContext)
        )
        // Formatted with the default locale as a medium date and short time, and stored as a
        // display string.
        val scanTimestamp = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT
        ).format(Date())

        // findings and riskyFiles are cut to 10 and 12 items, while the score and counts above use
        // the full lists.
        return SecuritySnapshot(
            securityScore = overallScore,
            scannedApps = installedAppCount,
            suspiciousApps = suspiciousApps,
            highRiskApps = highRiskApps,
            rootState = rootState,
            rootAccess = rootAccessState,
            deviceIntegrity = deviceIntegrity,
            deviceActivity = enrichedDeviceActivity,
            threatIntel = threatIntel,
            fileScan = fileScanSummary,
            lastScanAt = scanTimestamp,
            findings = appFindings.take(10),
            riskyFiles = fileFindings.take(12),
            quarantinedFiles = quarantineManager.listQuarantinedFiles(),
            automaticActions = immediateActions,
            requiresEmergencyLockdown = dangerousRootApps,
            peripheralAlert = peripheralAlerts.summary
        )
    }

    fun requestRootAccess(): RootAccessState = rootAccessManager.requestRootAccess()

    fun uninstallRiskApp(packageName: String): Boolean {
        // Logging and the notice happen only when removal succeeds. A failure just returns false
        // with no event recorded.
        val success = rootAccessManager.uninstallPackage(packageName)
        if (success) {
            eventLogStore.add("Uygulama silindi", "$packageName uygulama içi müdahale ile kaldırıldı.", RiskLevel.High)
            threatAlertNotifier.showActionNotice(
                "Uygulama silindi",
                "$packageName uygulama içi taramada kaldırıldı.",
                packageName.hashCode()
            )
        }
        return success
    }

    fun quarantine(riskyFile: RiskyFile): QuarantinedFile? = quarantineManager.quarantine(riskyFile)

    fun restoreQuarantinedFile(storedPath: String): Boolean = quarantineManager.restore(storedPath)

    fun deleteQuarantinedFile(storedPath: String): Boolean = quarantineManager.delete(storedPath)

    fun isDeviceAdminActive(): Boolean = deviceControlManager.isAdminActive()

    fun buildDeviceAdminIntent(): Intent = deviceControlManager.buildAdminRequestIntent()

    /**
     * For example, findings scoring 100 and 50 cost 16+6=22, three suspicious files cost 12, and
     * root plus ADB cost 17, so the score is 100-22-12-17=49.
     */
    private fun buildSecurityScore(
        appFindings: List<com.drarizo.sara.security.model.AppFinding>,
        fileScanSuspicious: Int,
        rootState: RootState,
        deviceIntegrity: DeviceIntegritySummary
    ): Int {
        val appPenalty = appFindings.map { finding ->
            when {
                // Bands are checked from the top down, so each finding takes its highest matching
                // penalty; a score of 75 costs 10. Even findings below 40 cost 2 each, and the
                // total is capped at 45.
                finding.riskScore >= 100 -> 16
                finding.riskScore >= 70 -> 10
                finding.riskScore >= 40 -> 6
                else -> 2
            }
        }.sum().coerceAtMost(45)
        // Each suspicious file costs 4, so five or more files reach the 20 cap.
        val filePenalty = (fileScanSuspicious * 4).coerceAtMost(20)
        var score = 100 - appPenalty - filePenalty
        if (rootState.isLikelyRooted) {
            score -= 10
        }
        if (deviceIntegrity.adbEnabled) {
            score -= 7
        }
        if (deviceIntegrity.developerOptionsEnabled) {
            score -= 5
        }
        if (!deviceIntegrity.deviceSecure) {
            score -= 8
        }
        // The result is clamped to stay within 0 to 100 whatever the deductions.
        return score.coerceIn(0, 100)
    }
}
