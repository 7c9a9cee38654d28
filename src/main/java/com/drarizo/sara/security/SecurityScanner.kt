/*
 * Scores every other installed package for risky permission and install traits, checks the device
 * for root indicators, and combines both into a ScanResult. runQuickScan fetches the packages with
 * their permissions and services and passes each one to evaluatePackage. That method adds a fixed
 * weight for each matched check and maps the total to a RiskLevel; the findings are then sorted by
 * score. The helpers share only the PackageManager taken from the context, and the work runs
 * inside withContext, so callers must be in a coroutine.
 */
package com.drarizo.sara.security

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SecurityScanner(private val context: Context) {

    private val packageManager: PackageManager = context.packageManager

    /**
     * Both counts are taken over all findings before take(8) trims the list, so suspiciousApps can
     * be larger than the number of findings returned.
     */
    suspend fun runQuickScan(): ScanResult = withContext(Dispatchers.Default) {
        // The PackageInfoFlags overload exists only from API 33. These flags fill
        // requestedPermissions and services, which evaluatePackage reads.
        val packages = packageManager.getInstalledPackages(
            PackageManager.PackageInfoFlags.of((PackageManager.GET_PERMISSIONS or PackageManager.GET_SERVICES).toLong())
        )

        // Our own package is skipped, but scannedApps still uses the full list, so it is one
        // higher than the number of apps evaluated.
        val findings = packages.asSequence()
            .filterNot { it.packageName == context.packageName }
            .mapNotNull { evaluatePackage(it) }
            .sortedByDescending { it.riskScore }
            .toList()

        val rootState = detectRootState()

        // lastScanAt is a locale-formatted string of the current time, not a raw timestamp.
        ScanResult(
            scannedApps = packages.size,
            suspiciousApps = findings.count { it.level != RiskLevel.Low },
            highRiskApps = findings.count { it.level == RiskLevel.High },
            rootState = rootState,
            lastScanAt = DateFormat
                .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(Date()),
            findings = findings.take(8)
        )
    }

    /**
     * Example: SYSTEM_ALERT_WINDOW (18) plus RECEIVE_BOOT_COMPLETED (8) gives 26, which is Medium.
     * Adding REQUEST_INSTALL_PACKAGES (25) gives 51, which is High.
     */
    private fun evaluatePackage(packageInfo: PackageInfo): AppFinding? {
        val appInfo = packageInfo.applicationInfo ?: return null
        var score = 0
        val reasons = mutableListOf<String>()

        val permissions = packageInfo.requestedPermissions?.toSet().orEmpty()
        val displayName = packageManager.getApplicationLabel(appInfo).toString()
        val isDebuggable = appInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0
        val isSystemApp = appInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0
        // runCatching turns any failure of the lookup into null, and the installer check below
        // then treats that like an unknown source.
        val installer = runCatching {
            packageManager.getInstallSourceInfo(packageInfo.packageName).installingPackageName
        }.getOrNull()

        if (Manifest.permission.REQUEST_INSTALL_PACKAGES in permissions) {
            score += 25
            reasons += "Diger uygulamalari yukleme yetkisi istiyor"
        }
        if (Manifest.permission.SYSTEM_ALERT_WINDOW in permissions) {
            score += 18
            reasons += "Ekran ustu katman cizebiliyor"
        }
        // An accessibility service is declared with this permission guarding it, not requested.
        if (Manifest.permission.BIND_ACCESSIBILITY_SERVICE in permissions ||
            packageInfo.services?.any { it.permission == Manifest.permission.BIND_ACCESSIBILITY_SERVICE } == true
        ) {
            score += 35
            reasons += "Erisilebilirlik servisi ile yuksek erisim potansiyeli var"
        }
        if (Manifest.permission.RECEIVE_BOOT_COMPLETED in permissions) {
            score += 8
            reasons += "Cihaz acilisinda otomatik baslayabiliyor"
        }
        if (Manifest.permission.PACKAGE_USAGE_STATS in permissions) {
            score += 15
            reasons += "Kullanim istatistigi verilerine ulasmak istiyor"
        }
        // The SMS group adds 20 once, however many of its three permissions match. The call-log
        // group below works the same way.
        if (
            Manifest.permission.READ_SMS in permissions ||
            Manifest.permission.RECEIVE_SMS in permissions ||
            Manifest.permission.SEND_SMS in permissions
        ) {
            score += 20
            reasons += "SMS erisim izinleri talep ediyor"
        }
        if (
            Manifest.permission.READ_CALL_LOG in permissions ||
            Manifest.permission.WRITE_CALL_LOG in permissions
        ) {
            score += 20
            reasons += "Arama kayitlarina erisiyor"
        }
        // Only the pair counts; either permission alone adds nothing.
        if (
            Manifest.permission.RECORD_AUDIO in permissions &&
            Manifest.permission.CAMERA in permissions
        ) {
            score += 12
            reasons += "Ses ve kamera izinlerini birlikte istiyor"
        }
        // A non-system app with a null or blank installer and no other matches scores exactly 20,
        // so it lands in Medium.
        if (!isSystemApp && installer.isNullOrBlank()) {
            score += 20
            reasons += "Bilinen bir uygulama magazasi disindan yuklenmis olabilir"
        }
        if (isDebuggable && !isSystemApp) {
            score += 18
            reasons += "Debuggable paket uretim cihazinda risk olusturabilir"
        }

        // Both thresholds are inclusive: 50 is already High and 20 is already Medium.
        val level = when {
            score >= 50 -> RiskLevel.High
            score >= 20 -> RiskLevel.Medium
            else -> RiskLevel.Low
        }

        // An app with no matched checks is left out entirely. Apps scoring 1 to 19 stay in as Low
        // but are not counted in suspiciousApps.
        if (score == 0) return null

        // reasons keeps the order of the checks, so when more than three match, the later ones
        // such as installer and debuggable are dropped. riskScore still includes their points.
        return AppFinding(
            appName = displayName,
            packageName = packageInfo.packageName,
            riskScore = score,
            level = level,
            reasons = reasons.take(3),
            installedAt = formatInstallTime(packageInfo)
        )
    }

    private fun detectRootState(): RootState {
        val indicators = mutableListOf<String>()
        // Build.TAGS may be null; comparing with true makes null count as no indicator.
        if (Build.TAGS?.contains("test-keys") == true) {
            indicators += "Build etiketi test-keys iceriyor"
        }

        val rootPaths = listOf(
            "/system/app/Superuser.apk",
            "/system/xbin/su",
            "/system/bin/su",
            "/sbin/su",
            "/vendor/bin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/system/bin/.ext/.su",
            "/system/usr/we-need-root/su-backup",
            "/system/xbin/magisk",
            "/sbin/magisk"
        )

        // Each existing path adds its own indicator, and a single indicator of any kind is enough
        // to make isLikelyRooted true.
        rootPaths.filter { File(it).exists() }.forEach { indicators += "Root izi bulundu: $it" }

        return RootState(
            isLikelyRooted = indicators.isNotEmpty(),
            indicators = indicators
        )
    }

    private fun formatInstallTime(packageInfo: PackageInfo): String {
        // firstInstallTime is in epoch milliseconds. Zero or a negative value falls back to the
        // fixed placeholder text.
        val installDate = packageInfo.firstInstallTime
        return if (installDate > 0L) {
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(installDate))
        } else {
            "Bilinmiyor"
        }
    }
}
