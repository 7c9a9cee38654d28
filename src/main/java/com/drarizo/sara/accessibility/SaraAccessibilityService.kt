/*
 * Watches accessibility events from every app and sends each one through several independent
 * checks. Events from an installer package mark an installer session, and the first event from any
 * other package closes it and schedules a throttled, delayed scan through
 * ProtectionForegroundService. When settings allow, browser events have their window text scanned
 * for phishing signals, with a cooldown per package and URL. Window-state changes feed a
 * fast-switch redirect check that either contains the package through RootAccessManager or opens
 * ShieldLockActivity, and a final input-shield check locks risky packages. All collaborators are
 * lateinit, so onServiceConnected must run before any event is handled.
 */
package com.drarizo.sara.accessibility

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.content.ContextCompat
import com.drarizo.sara.background.ProtectionForegroundService
import com.drarizo.sara.security.core.AppRiskAnalyzer
import com.drarizo.sara.security.core.DeviceActivityStore
import com.drarizo.sara.security.core.PhishingSignalAnalyzer
import com.drarizo.sara.security.core.RootAccessManager
import com.drarizo.sara.security.core.ThreatAlertNotifier
import com.drarizo.sara.security.core.UrlRiskAnalyzer
import com.drarizo.sara.security.model.UiSettings
import com.drarizo.sara.settings.SaraSettingsStore
import com.drarizo.sara.ui.lock.CleanupSuccessActivity
import com.drarizo.sara.ui.lock.ShieldLockActivity

class SaraAccessibilityService : AccessibilityService() {
    private lateinit var settingsStore: SaraSettingsStore
    private lateinit var appRiskAnalyzer: AppRiskAnalyzer
    private lateinit var deviceActivityStore: DeviceActivityStore
    private lateinit var phishingSignalAnalyzer: PhishingSignalAnalyzer
    private lateinit var threatAlertNotifier: ThreatAlertNotifier
    private lateinit var rootAccessManager: RootAccessManager
    /**
     * Set by any installer event and cleared by the next event from a different package, which
     * then triggers the post-install scan exactly once.
     */
    private var installerSessionActive = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * All timestamps come from System.currentTimeMillis. A value of 0 means the action has never
     * happened, so the first cooldown check always passes.
     */
    private var lastInstallerTriggerAt = 0L
    private var lastAdDisplayAlertAt = 0L
    private var lastBrowserSignalKey: String? = null
    private var lastBrowserSignalAt = 0L
    private var lastForegroundPackage: String? = null
    private var lastForegroundAt = 0L
    /**
     * Remembers only the most recent shielded package. After A and then B are blocked, A can be
     * blocked again.
     */
    private var lastBlockedPackage: String? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        settingsStore = SaraSettingsStore(applicationContext)
        appRiskAnalyzer = AppRiskAnalyzer(applicationContext)
        deviceActivityStore = DeviceActivityStore(applicationContext)
        phishingSignalAnalyzer = PhishingSignalAnalyzer(UrlRiskAnalyzer(applicationContext))
        threatAlertNotifier = ThreatAlertNotifier(applicationContext)
        rootAccessManager = RootAccessManager()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // A null event or a missing package name becomes an empty string and is dropped here.
        val packageName = event?.packageName?.toString().orEmpty()
        if (packageName.isBlank()) return

        // Settings are reloaded on every event, so a changed toggle takes effect on the next
        // event.
        val settings = settingsStore.load()
        if (isInstallerPackage(packageName)) {
            installerSessionActive = true
            deviceActivityStore.noteInstallerPackage(packageName)
            // Installer events stop here and skip the browser, redirect and input-shield checks.
            return
        }

        if (installerSessionActive) {
            installerSessionActive = false
            deviceActivityStore.noteInstallerClosed()
            triggerPostInstallScan()
        }

        if (settings.communicationMonitorEnabled && settings.browserMonitorEnabled && DeviceActivityStore.BROWSER_PACKAGES.contains(packageName)) {
            deviceActivityStore.recordBrowserSession(packageName)
            inspectBrowserSurface(packageName, event)
        }

        val className = event?.className?.toString().orEmpty().lowercase()
        val eventTextDump = event?.text?.joinToString(" ").orEmpty().lowercase()
        // A match is only recorded under an "ad-display:" prefixed key in the activity store;
        // nothing is shown to the user.
        if (requestedAdDisplayAlert(packageName, className, eventTextDump)) {
            deviceActivityStore.noteInstallerPackage("ad-display:$packageName")
        }

        // Foreground tracking only advances on window-state changes, so content updates inside the
        // same app do not reset the redirect timer.
        if (event?.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            handleUnexpectedRedirect(settings, packageName)
        }

        // The input shield needs both the toggle and a configured password; otherwise nothing is
        // blocked.
        if (!settings.inputShieldEnabled || !settings.inputShieldPasswordConfigured) return

        if (packageName == applicationContext.packageName) return
        if (packageName.startsWith("com.android.systemui")) return
        if (packageName.startsWith("com.google.android.permissioncontroller")) return

        val finding = appRiskAnalyzer.analyzePackage(packageName) ?: return
        val hasSpyingSignal = finding.reasons.any { reason ->
            reason.contains("Ekran", ignoreCase = true) || reason.contains("Erişilebilirlik", ignoreCase = true)
        }
        // The shield fires when the score is 50 or more, or when any reason mentions "Ekran" or
        // "Erişilebilirlik". A score of 30 with an "Ekran" reason is blocked, while 30 without
        // such a reason is not.
        if (finding.riskScore < 50 && !hasSpyingSignal) return

        if (lastBlockedPackage == packageName) return
        lastBlockedPackage = packageName
        startShield(packageName, finding.reasons.joinToString("\n"))
    }

    override fun onInterrupt() = Unit

    private fun handleUnexpectedRedirect(settings: UiSettings, packageName: String) {
        val now = System.currentTimeMillis()
        val previousPackage = lastForegroundPackage
        val previousAt = lastForegroundAt
        // The previous values are captured before being overwritten, so the foreground record
        // updates even when the guard toggles below are off.
        lastForegroundPackage = packageName
        lastForegroundAt = now

        if (!settings.installGuardEnabled || !settings.redirectShieldEnabled) return
        // Only a fast switch between two non-system, non-browser apps counts as a redirect.
        if (previousPackage.isNullOrBlank() || previousPackage == packageName) return
        // Example: a previous switch at 10_000 and now at 12_500 gives a gap of 2_500, which is
        // over 2_200, so the switch is ignored.
        if (now - previousAt > 2_200L) return
        if (previousPackage in SAFE_TRANSIENT_PACKAGES || packageName in SAFE_TRANSIENT_PACKAGES) return

        val finding = appRiskAnalyzer.analyzePackage(packageName) ?: return
        // This threshold is stricter than the input shield's 50, and a matching reason is also
        // required below.
        if (finding.riskScore < 80) return

        val hasSuspiciousSignal = finding.reasons.any { reason ->
            reason.contains("Ekran", ignoreCase = true) ||
                reason.contains("Erişilebilirlik", ignoreCase = true) ||
                reason.contains("OTP", ignoreCase = true)
        }
        if (!hasSuspiciousSignal) return

        // When containment reports success, the success screen replaces the shield lock for this
        // event.
        if (rootAccessManager.containHijackPackage(applicationContext, packageName).success) {
            showCleanupSuccess(finding.appName)
            return
        }

        startShield(packageName, "Beklenmeyen uygulama yönlendirmesi algılandı.\n${finding.reasons.joinToString("\n")}")
    }

    private fun startShield(packageName: String, summary: String) {
        val intent = Intent(this, ShieldLockActivity::class.java).apply {
            // NEW_TASK is required because the activity is started from a service context rather
            // than an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(ShieldLockActivity.EXTRA_PACKAGE_NAME, packageName)
            putExtra(ShieldLockActivity.EXTRA_SUMMARY, summary)
        }
        startActivity(intent)
    }

    private fun showCleanupSuccess(appName: String) {
        val intent = Intent(this, CleanupSuccessActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(CleanupSuccessActivity.EXTRA_APP_NAME, appName)
        }
        startActivity(intent)
        // Besides the normal startActivity, the same activity is launched through
        // RootAccessManager, using a "package/class" component string and the app-name extra.
        rootAccessManager.launchActivityAsRoot(
            "${applicationContext.packageName}/${CleanupSuccessActivity::class.java.name}",
            CleanupSuccessActivity.EXTRA_APP_NAME,
            appName
        )
    }

    private fun inspectBrowserSurface(packageName: String, event: AccessibilityEvent?) {
        val eventText = event?.text?.joinToString(" ").orEmpty()
        val contentDescription = event?.contentDescription?.toString().orEmpty()
        // rootInActiveWindow can be null, and collectWindowText then contributes an empty string.
        val rootWindowText = collectWindowText(rootInActiveWindow)
        val combinedText = buildString {
            append(eventText)
            append('\n')
            append(contentDescription)
            append('\n')
            append(rootWindowText)
        }.trim()

        val signal = phishingSignalAnalyzer.scanText(
            "Tarayıcı",
            combinedText
        ) ?: return

        // Suppress repeated alerts for the same package and URL within a short window.
        val signalKey = "$packageName:${signal.matches.firstOrNull()?.url.orEmpty()}"
        val now = System.currentTimeMillis()
        // Example: the same key alerts at time 0, is suppressed at 7_999, and alerts again at
        // 8_000. A different URL or package alerts at once.
        if (signalKey == lastBrowserSignalKey && now - lastBrowserSignalAt < 8_000L) {
            return
        }
        lastBrowserSignalKey = signalKey
        lastBrowserSignalAt = now

        deviceActivityStore.recordPhishingSignal("Tarayıcı", packageName, signal)
        threatAlertNotifier.showPhishingAlert(signal)
    }

    private fun collectWindowText(node: AccessibilityNodeInfo?, depth: Int = 0): String {
        // Reads the root (depth 0) through depth 3, so four levels of the node tree.
        if (node == null || depth > 3) return ""
        val parts = mutableListOf<String>()
        node.text?.toString()?.takeIf(String::isNotBlank)?.let(parts::add)
        node.contentDescription?.toString()?.takeIf(String::isNotBlank)?.let(parts::add)
        for (index in 0 until node.childCount) {
            parts += collectWindowText(node.getChild(index), depth + 1)
        }
        // Own text and description come before children's text. Empty child results are filtered
        // out, and each level keeps at most 24 pieces.
        return parts.asSequence().filter { it.isNotBlank() }.take(24).joinToString(" ")
    }

    private fun isInstallerPackage(packageName: String): Boolean {
        val lower = packageName.lowercase()
        // Matches the exact set or a substring, so vendor variants containing "packageinstaller"
        // or "permissioncontroller" also count.
        return packageName in INSTALLER_PACKAGES ||
            lower.contains("packageinstaller") ||
            lower.contains("permissioncontroller") ||
            lower == "com.google.android.permission"
    }

    private fun triggerPostInstallScan() {
        val now = System.currentTimeMillis()
        // A 4_000 ms throttle stops rapid installer open/close cycles from queuing several scans.
        if (now - lastInstallerTriggerAt < 4_000L) return
        lastInstallerTriggerAt = now

        // Runs on the main looper 1_400 ms after the installer closes, then starts the scan as a
        // foreground service.
        handler.postDelayed({
            val intent = Intent(this, ProtectionForegroundService::class.java).apply {
                action = ProtectionForegroundService.ACTION_SCAN_NOW
                putExtra(
                    ProtectionForegroundService.EXTRA_TRIGGER_REASON,
                    "Paket yükleyici kapandı, doğrulama taraması başlatıldı"
                )
            }
            ContextCompat.startForegroundService(this, intent)
        }, 1_400L)
    }

    private fun requestedAdDisplayAlert(packageName: String, className: String, eventTextDump: String): Boolean {
        val now = System.currentTimeMillis()
        // Inside the 6_000 ms cooldown this returns false even when the surface looks like an ad.
        if (now - lastAdDisplayAlertAt < 6_000L) return false

        val looksLikeAdSurface = packageName.contains("ads", ignoreCase = true) ||
            className.contains("interstitial") ||
            className.contains("adactivity") ||
            className.contains("reward") ||
            eventTextDump.contains("install now") ||
            eventTextDump.contains("watch ad") ||
            eventTextDump.contains("skip ad")

        // The cooldown only restarts on a match, so non-ad events never delay detection.
        if (looksLikeAdSurface) {
            lastAdDisplayAlertAt = now
        }
        return looksLikeAdSurface
    }

    companion object {
        /**
         * Exact installer and permission-controller package names, checked before the substring
         * rules in isInstallerPackage.
         */
        private val INSTALLER_PACKAGES = setOf(
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.samsung.android.packageinstaller",
            "com.sec.android.app.packageinstaller",
            "com.miui.packageinstaller",
            "com.google.android.permissioncontroller",
            "com.android.permissioncontroller",
            "com.google.android.permission"
        )

        /**
         * Browser packages are added here, so switching to or from a browser never counts as a
         * redirect.
         */
        private val SAFE_TRANSIENT_PACKAGES = setOf(
            "android",
            "com.android.systemui",
            "com.google.android.permissioncontroller",
            "com.android.permissioncontroller",
            "com.android.settings",
            "com.google.android.gms"
        ) + DeviceActivityStore.BROWSER_PACKAGES
    }
}
