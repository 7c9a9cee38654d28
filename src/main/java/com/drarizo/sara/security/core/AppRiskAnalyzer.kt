/*
 * Scores installed apps that are not system apps for malware-like traits and turns each nonzero
 * score into an AppFinding with a risk level and reason texts. Both scan entry points load package
 * info with requested permissions and declared services. They drop what shouldSkipPackage rejects
 * and hand the rest to evaluatePackage. evaluatePackage adds fixed weights for permissions, name
 * and label keywords, icon transparency, installer source and combinations of these. It reads the
 * companion-object tables and the keyword list returned by ThreatIntelStore.loadIntel, which is
 * called once per evaluated package; the whitelist store is queried once per package that reaches
 * that skip check.
 */
package com.drarizo.sara.security.core

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.graphics.drawable.toBitmap
import com.drarizo.sara.security.model.AppFinding
import com.drarizo.sara.security.model.RiskLevel
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no scan state between calls, so each analyze call re-reads package data from the system
 * and can be repeated freely.
 */
class AppRiskAnalyzer(private val context: Context) {
    private val packageManager: PackageManager = context.packageManager
    /**
     * Both stores live as long as the analyzer, so every scan from one instance uses the same
     * store objects.
     */
    private val threatIntelStore = ThreatIntelStore(context)
    private val whitelistStore = WhitelistStore(context)

    /**
     * Uses empty flags and applies no skip rules, so the set also contains this app, system
     * packages and whitelisted ones; it suits cheap presence checks rather than scoring.
     */
    fun installedPackageNames(): Set<String> {
        return packageManager
            .getInstalledPackages(PackageManager.PackageInfoFlags.of(0))
            .map { it.packageName }
            .toSet()
    }

    /**
     * The first value counts every package returned, including skipped ones, while the list holds
     * only scored findings, highest riskScore first.
     */
    fun analyzeInstalledApps(): Pair<Int, List<AppFinding>> {
        // The PackageInfoFlags overload exists from API 33; permissions and services must be
        // requested here because evaluatePackage reads both.
        val packages = packageManager.getInstalledPackages(
            PackageManager.PackageInfoFlags.of((PackageManager.GET_PERMISSIONS or PackageManager.GET_SERVICES).toLong())
        )
        // The lazy sequence skips and evaluates one package at a time, and packages whose score
        // stays 0 vanish through mapNotNull.
        val findings = packages
            .asSequence()
            .filterNot(::shouldSkipPackage)
            .mapNotNull(::evaluatePackage)
            .sortedByDescending { it.riskScore }
            .toList()
        return packages.size to findings
    }

    /**
     * Returns null for a package that cannot be loaded (for example one no longer installed, which
     * makes getPackageInfo throw), one that is skipped, or one that scores 0.
     */
    fun analyzePackage(packageName: String): AppFinding? {
        val packageInfo = runCatching {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of((PackageManager.GET_PERMISSIONS or PackageManager.GET_SERVICES).toLong())
            )
        }.getOrNull() ?: return null

        // Runs the same skip filter as the full scan, so a single-package check never reports an
        // app the full scan would hide.
        if (shouldSkipPackage(packageInfo)) return null
        return evaluatePackage(packageInfo)
    }

    /**
     * Checks run in order and the first match wins. They cover exact platform names, installer or
     * permission-controller names signed like the platform, whitelisted names, vendor-prefixed
     * names signed like the platform, a missing applicationInfo, and finally the system flag.
     */
    private fun shouldSkipPackage(packageInfo: PackageInfo): Boolean {
        val packageName = packageInfo.packageName
        if (packageName == context.packageName || packageName in PLATFORM_PACKAGES) return true
        val normalized = packageName.lowercase(Locale.ROOT)
        // The name match alone is not enough; a package whose name merely contains these words is
        // still scanned unless it also passes isPlatformSigned.
        if ((normalized.contains("packageinstaller") || normalized.contains("permissioncontroller")) &&
            isPlatformSigned(packageName)
        ) {
            return true
        }
        // The whitelist is only consulted after the two cheaper name checks, and a whitelisted
        // package is never evaluated at all.
        if (isWhitelistedPackage(packageName)) return true
        if ((packageName.startsWith("com.samsung.") || packageName.startsWith("com.sec.")) &&
            isPlatformSigned(packageName)
        ) {
            return true
        }

        // A package without applicationInfo is skipped here, which is why evaluatePackage's own
        // null check is a second guard.
        val flags = packageInfo.applicationInfo?.flags ?: return true
        // Any app carrying FLAG_SYSTEM is skipped, including system apps that were updated, since
        // those keep the flag.
        return (flags and ApplicationInfo.FLAG_SYSTEM) != 0
    }

    private fun isWhitelistedPackage(packageName: String): Boolean {
        return whitelistStore.isWhitelisted(packageName)
    }

    /**
     * Compares the package's signing certificates with those of the framework package "android";
     * any exception counts as not platform-signed, so the package is then scanned.
     */
    private fun isPlatformSigned(packageName: String): Boolean {
        return runCatching {
            packageManager.checkSignatures("android", packageName) == PackageManager.SIGNATURE_MATCH
        }.getOrDefault(false)
    }

    /**
     * Returns null when applicationInfo is missing or no rule fires; otherwise the score is the
     * plain sum of every matching rule's weight, with no cap.
     */
    private fun evaluatePackage(packageInfo: PackageInfo): AppFinding? {
        val appInfo = packageInfo.applicationInfo ?: return null
        // A package that requests nothing yields an empty set, so every permission rule below
        // simply stays false.
        val permissions = packageInfo.requestedPermissions?.toSet().orEmpty()
        val appLabel = packageManager.getApplicationLabel(appInfo).toString()
        val isDebuggable = (appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // getInstallSourceInfo exists from API 30; if it throws, installer becomes null and is
        // treated exactly like an unknown source in the installer rules further down.
        val installer = runCatching {
            packageManager.getInstallSourceInfo(packageInfo.packageName).installingPackageName
        }.getOrNull()

        var score = 0
        val reasons = mutableListOf<String>()
        val packageNameLower = packageInfo.packageName.lowercase(Locale.ROOT)
        val appLabelLower = appLabel.lowercase(Locale.ROOT)
        // The intel is reloaded for each package evaluated here; only its riskyPackageKeywords
        // list is used below.
        val threatIntel = threatIntelStore.loadIntel()

        val hasOverlay = permissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)
        // An accessibility service is declared with this permission guarding it, not requested.
        val hasAccessibility = permissions.contains(Manifest.permission.BIND_ACCESSIBILITY_SERVICE) ||
            packageInfo.services?.any { it.permission == Manifest.permission.BIND_ACCESSIBILITY_SERVICE } == true
        val hasBootStart = permissions.contains(Manifest.permission.RECEIVE_BOOT_COMPLETED)
        val hasBackgroundAudioCombo =
            permissions.contains(Manifest.permission.RECORD_AUDIO) &&
                permissions.contains(Manifest.permission.CAMERA)
        val hasInstallerCombo = permissions.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES)
        val hasBatteryBypass = permissions.contains(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        val hasSensitiveStorage = permissions.contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // Any one of the three SMS permissions sets this flag, and likewise any one of the two
        // call-log permissions sets the next one.
        val hasSmsAccess = SMS_PERMISSIONS.any(permissions::contains)
        val hasCallLogAccess = CALL_LOG_PERMISSIONS.any(permissions::contains)
        // Counts distinct requested permissions from the critical-data set. Example: READ_SMS,
        // RECEIVE_SMS, READ_CONTACTS and CAMERA give 4, because each SMS permission counts
        // separately.
        val sensitiveAccessCount = CRITICAL_DATA_PERMISSIONS.count(permissions::contains)
        // Keyword matching is a plain substring test on the lowercased label or package name, so
        // "bankapp" matches "bank".
        val isFinancialApp = FINANCIAL_KEYWORDS.any { keyword ->
            appLabelLower.contains(keyword) || packageNameLower.contains(keyword)
        }
        // The keyword "service" is also in RAT_KEYWORDS, so a name containing it sets this flag
        // and suspiciousDeveloperNaming together.
        val isDisguisedSensitiveApp = DISGUISE_KEYWORDS.any { keyword ->
            appLabelLower.contains(keyword) || packageNameLower.contains(keyword)
        }

        // A blank label scores 34 and skips both label-shape checks, so at most one of 34 or 18
        // plus 14 comes from this block.
        if (appLabel.isBlank()) {
            score += 34
            reasons += "Uygulama adı boş veya görünmüyor"
        } else {
            // Example: package "com.foo.app" labelled "App" gives "app" for both sides of the
            // second test and adds 18.
            if (appLabelLower == packageNameLower ||
                appLabelLower == packageInfo.packageName.substringAfterLast('.').lowercase(Locale.ROOT)
            ) {
                score += 18
                reasons += "Uygulama adı paket kimliğini fazlasıyla ele veriyor"
            }

            // The length is measured after trimming, so a label like " X1 " counts as 2 characters
            // and matches.
            if (appLabel.trim().length <= 2) {
                score += 14
                reasons += "Uygulama adı olağandışı derecede kısa"
            }
        }

        if (hasNearlyTransparentIcon(appInfo)) {
            score += 30
            reasons += "Uygulama ikonu aşırı saydam veya neredeyse görünmez"
        }

        // This permission is also hasInstallerCombo, so it counts again in the two
        // install-plus-accessibility combination rules below.
        if (permissions.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            score += 25
            reasons += "Başka uygulamaları yükleme yetkisi istiyor"
        }
        if (permissions.contains(Manifest.permission.REQUEST_DELETE_PACKAGES)) {
            score += 20
            reasons += "Paket kaldırma yetkisi talep ediyor"
        }
        if (permissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            score += 18
            reasons += "Ekran üstü katman çizebiliyor"
        }
        if (hasAccessibility) {
            score += 35
            reasons += "Erişilebilirlik servisi üzerinden geniş erişim alabilir"
        }
        if (permissions.contains(Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
            score += 8
            reasons += "Cihaz açılışında otomatik başlayabiliyor"
        }
        if (permissions.contains(Manifest.permission.PACKAGE_USAGE_STATS)) {
            score += 15
            reasons += "Kullanım istatistiklerine erişmek istiyor"
        }
        if (hasSmsAccess) {
            score += 20
            reasons += "SMS izinleri talep ediyor"
        }
        if (hasCallLogAccess) {
            score += 20
            reasons += "Çağrı kayıtlarına erişiyor"
        }
        if (hasBackgroundAudioCombo) {
            score += 12
            reasons += "Mikrofon ve kamerayı birlikte kullanabiliyor"
        }
        if (permissions.contains(Manifest.permission.WRITE_SECURE_SETTINGS) || hasSensitiveStorage) {
            score += 25
            reasons += "Yüksek ayrıcalıklı ayarlara erişmeye çalışıyor"
        }
        if (hasBatteryBypass) {
            score += 12
            reasons += "Arka planda daha kalıcı kalmak için pil optimizasyonunu aşmaya çalışabilir"
        }
        if (permissions.contains(Manifest.permission.USE_FULL_SCREEN_INTENT)) {
            score += 10
            reasons += "Tam ekran dikkat çekici yüzey açabiliyor"
        }
        if (permissions.contains(Manifest.permission.BIND_DEVICE_ADMIN)) {
            score += 20
            reasons += "Cihaz yöneticisi yetkisine yaklaşan davranış gösteriyor"
        }
        // "su" must be a whole segment after splitting on '.' and '_', so "com.su.tool" matches
        // but "com.sushi" does not, while the other three words match anywhere.
        if (packageNameLower.contains("root") || packageNameLower.contains("magisk") || "su" in packageNameLower.split('.', '_') || packageNameLower.contains("ksu")) {
            score += 30
            reasons += "Kök erişime sızma girişimi göstergesi taşıyor"
        }
        // The name is compared lowercased against a lowercase set; 120 alone already reaches the
        // High threshold of 50.
        if (packageNameLower in BLACKLISTED_PACKAGES) {
            score += 120
            reasons += "Sara blacklist kuralı tarafından doğrudan zararlı paket olarak işaretlendi"
        }
        // Each brand rule is checked independently, so a label naming two brands adds 42 twice.
        // Display names are matched in the label only, and prefixes are matched case-sensitively
        // against the raw package name.
        BRAND_SPOOF_RULES.forEach { rule ->
            val spoofedName = rule.displayNames.any { suspiciousName -> appLabelLower.contains(suspiciousName) }
            val trustedOrigin = rule.trustedPrefixes.any { prefix -> packageInfo.packageName.startsWith(prefix) }
            if (spoofedName && !trustedOrigin) {
                score += 42
                reasons += "${rule.brandTitle} adını kullanıyor ama paket kimliği güvenilir aileyle uyuşmuyor"
            }
        }
        // Unlike the brand rules, trust here needs an exact package name. A keyword found in
        // either the label or the package name of any other package adds 26 per family.
        PROTECTED_APP_FAMILIES.forEach { (keyword, trustedPackages) ->
            if ((appLabelLower.contains(keyword) || packageNameLower.contains(keyword)) &&
                packageInfo.packageName !in trustedPackages
            ) {
                score += 26
                reasons += "Tanınmış uygulama ailesini taklit eden klon davranışı görüldü"
            }
        }
        if (packageNameLower.contains("overlay") || packageNameLower.contains("inject") || packageNameLower.contains("touch")) {
            score += 30
            reasons += "Ekran etkileşimini ele geçirmeye çalışabilir"
        }

        // Matched by substring, so for example "com.example.remotedesk" counts through "remote".
        val suspiciousDeveloperNaming = RAT_KEYWORDS.any { keyword ->
            packageNameLower.contains(keyword) || appLabelLower.contains(keyword)
        }
        // Needs accessibility and overlay together plus at least one data channel: microphone,
        // camera, SMS or call log.
        val ratLikePermissionCluster =
            hasAccessibility &&
                hasOverlay &&
                (permissions.contains(Manifest.permission.RECORD_AUDIO) || permissions.contains(Manifest.permission.CAMERA) || hasSmsAccess || hasCallLogAccess)

        val persistentSideDoorCluster =
            hasBootStart &&
                hasBatteryBypass &&
                (hasAccessibility || hasOverlay)

        // Only the first matching branch of this chain applies. Naming plus any cluster gives 48,
        // the cluster alone 34, and boot persistence alone 24, so these never add up.
        if (suspiciousDeveloperNaming && (ratLikePermissionCluster || persistentSideDoorCluster || (hasBackgroundAudioCombo && (hasSmsAccess || hasCallLogAccess || hasSensitiveStorage)))) {
            score += 48
            reasons += "RAT benzeri uzaktan izleme ve kontrol davranışı gösteriyor"
        } else if (ratLikePermissionCluster) {
            score += 34
            reasons += "Erişilebilirlik, overlay ve veri toplama birleşimi uzaktan kontrol riski taşıyor"
        } else if (persistentSideDoorCluster) {
            score += 24
            reasons += "Açılış kalıcılığı ve pil optimizasyonu baypasıyla gizli çalışmaya uygun davranıyor"
        }

        // Example: four critical permissions plus an overlay adds 30 on top of the per-permission
        // weights already counted above.
        if (sensitiveAccessCount >= 4 && (hasAccessibility || hasOverlay)) {
            score += 30
            reasons += "Kritik veri izinleri ile ekran ele geçirme birleşimi görüldü"
        }

        // The five finance rules are independent, so a finance-looking app can collect up to
        // 32+36+28+18+24 = 138 from them.
        if (isFinancialApp && sensitiveAccessCount >= 2) {
            score += 32
            reasons += "Finans veya döviz görünümlü uygulama kritik veri izinleri istiyor"
        }

        if (isFinancialApp && (hasOverlay || hasAccessibility)) {
            score += 36
            reasons += "Finans veya döviz görünümlü uygulama akış ele geçirme yetkileri talep ediyor"
        }

        if (isFinancialApp && (hasSmsAccess || hasCallLogAccess || permissions.contains(Manifest.permission.RECORD_AUDIO) || permissions.contains(Manifest.permission.CAMERA) || hasSensitiveStorage)) {
            score += 28
            reasons += "Finans bağlamında SMS, çağrı, medya veya dosya erişimine yöneliyor"
        }

        // This stacks with the general unknown-source rule below, so such an app gets 18 plus 20
        // for the missing installer.
        if (isFinancialApp && installer.isNullOrBlank()) {
            score += 18
            reasons += "Finans veya döviz uygulaması belirsiz kaynaktan kurulmuş görünüyor"
        }

        if (isFinancialApp && isDisguisedSensitiveApp) {
            score += 24
            reasons += "Masum görünen servis veya hesap makinesi kimliğiyle finans temasını birleştiriyor"
        }

        // Needs at least two critical permissions and one of accessibility, overlay or boot start.
        // The next rule fires on any single data permission, so both often apply together.
        if (isDisguisedSensitiveApp && sensitiveAccessCount >= 2 && (hasAccessibility || hasOverlay || hasBootStart)) {
            score += 40
            reasons += "Services veya calculator benzeri masum görünüm altında kritik veri toplamaya çalışıyor"
        }

        if (isDisguisedSensitiveApp && (hasSmsAccess || hasCallLogAccess || hasSensitiveStorage || permissions.contains(Manifest.permission.RECORD_AUDIO) || permissions.contains(Manifest.permission.CAMERA))) {
            score += 26
            reasons += "Masum görünümlü uygulama çağrı, dosya veya medya verilerine uzanıyor"
        }

        // These words are tested by substring: the first six against the package name and the last
        // two against the label.
        if (
            packageNameLower.contains("adservice") ||
            packageNameLower.contains("adsdk") ||
            packageNameLower.contains("adview") ||
            packageNameLower.contains("interstitial") ||
            packageNameLower.contains("popupads") ||
            packageNameLower.contains("admob") ||
            appLabelLower.contains("full screen ad") ||
            appLabelLower.contains("reward ad")
        ) {
            score += 22
            reasons += "Agresif reklam gösterimi veya ad display bileşeni izleri taşıyor"
        }

        if (permissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW) &&
            permissions.contains(Manifest.permission.RECEIVE_BOOT_COMPLETED)
        ) {
            score += 24
            reasons += "Açılıştan sonra ekran üstü reklam veya pop-up gösterebilir"
        }

        if (permissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW) &&
            permissions.contains(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            score += 16
            reasons += "Bildirim ve ekran üstü katmanla agresif reklam akışı kurabilir"
        }

        // Each intel keyword is lowercased before comparing; an empty keyword list never matches.
        if (threatIntel.riskyPackageKeywords.any { keyword ->
                val normalizedKeyword = keyword.lowercase(Locale.ROOT)
                packageNameLower.contains(normalizedKeyword) || appLabelLower.contains(normalizedKeyword)
            }
        ) {
            score += 22
            reasons += "Tehdit istihbaratı pakette şüpheli anahtar kelime eşleşmesi buldu"
        }

        // Worked example: overlay, an accessibility service and install permission with nothing
        // else give 25+18+35 from single rules. That app also gets 35+28+30 from these three
        // combinations, 171 in total before installer terms, far above High.
        if (hasInstallerCombo && hasAccessibility) {
            score += 35
            reasons += "Kurulum ve erişilebilirlik birleşimi yüksek risk oluşturuyor"
        }

        if (hasOverlay && hasAccessibility && hasInstallerCombo) {
            score += 28
            reasons += "Overlay, erişilebilirlik ve yandan yükleme birleşimi gelişmiş banker davranışına benziyor"
        }

        if (hasAccessibility &&
            (permissions.contains(Manifest.permission.RECEIVE_SMS) || permissions.contains(Manifest.permission.READ_SMS))
        ) {
            score += 18
            reasons += "Erişilebilirlik ve SMS birleşimi OTP veya kod ele geçirme riski taşıyor"
        }

        if (hasOverlay && hasAccessibility) {
            score += 30
            reasons += "Ekran üstü katman ve erişilebilirlik birlikte akış ele geçirmeye çalışabilir"
        }

        // These two installer rules exclude each other: a known installer other than
        // "com.android.vending" adds 8, a missing or blank one adds 20.
        if (!installer.isNullOrBlank() && installer != "com.android.vending") {
            score += 8
            reasons += "Resmi mağaza dışı kaynaktan yüklenmiş olabilir"
        }

        if (installer.isNullOrBlank()) {
            score += 20
            reasons += "Kaynağı belirsiz paket"
        }

        if (isDebuggable) {
            score += 18
            reasons += "Debuggable paket üretim cihazında risk oluşturabilir"
        }

        // Only packages with no matching rule at all are dropped; every nonzero score becomes a
        // finding, even a Low one.
        if (score == 0) return null

        // Reasons keep their insertion order and only the first 8 are reported, while the score
        // still includes every rule that fired.
        val finalReasons = reasons.take(8)

        return AppFinding(
            appName = appLabel,
            packageName = packageInfo.packageName,
            riskScore = score,
            level = when {
                // Example: an unknown source alone gives 20, which is Medium, and a debuggable
                // flag alone gives 18, which is Low.
                score >= 50 -> RiskLevel.High
                score >= 20 -> RiskLevel.Medium
                else -> RiskLevel.Low
            },
            reasons = finalReasons,
            installedAt = formatInstallTime(packageInfo)
        )
    }

    /**
     * Formats with the default locale's medium date style. A zero or negative first-install time
     * yields the fixed fallback text instead.
     */
    private fun formatInstallTime(packageInfo: PackageInfo): String {
        return if (packageInfo.firstInstallTime > 0) {
            DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(Date(packageInfo.firstInstallTime))
        } else {
            "Bilinmiyor"
        }
    }

    // Icon counts as nearly invisible when under 8% of pixels are visible or the mean alpha is very low.
    private fun hasNearlyTransparentIcon(applicationInfo: ApplicationInfo): Boolean {
        // A failure to load or draw the icon counts as not transparent, so such an app gets no
        // penalty here.
        val drawable = runCatching {
            packageManager.getApplicationIcon(applicationInfo)
        }.getOrNull() ?: return false

        val bitmap = runCatching {
            drawable.toBitmap(width = 48, height = 48, config = Bitmap.Config.ARGB_8888)
        }.getOrNull() ?: return false

        // toBitmap is asked for 48x48, so there are 2304 pixels. Fewer than 8% visible means 184
        // or fewer pixels with alpha above 40, and a mean alpha below 28 means total alpha under
        // 64512.
        val pixelCount = bitmap.width * bitmap.height
        var visiblePixels = 0
        var totalAlpha = 0L

        for (x in 0 until bitmap.width) {
            for (y in 0 until bitmap.height) {
                val alpha = Color.alpha(bitmap.getPixel(x, y))
                totalAlpha += alpha
                if (alpha > 40) {
                    visiblePixels++
                }
            }
        }

        val visibleRatio = visiblePixels / pixelCount.toFloat()
        val averageAlpha = totalAlpha / pixelCount.toFloat()
        return visibleRatio < 0.08f || averageAlpha < 28f
    }

    companion object {
        private val PLATFORM_PACKAGES = setOf(
            "android",
            "com.android.shell",
            "com.android.systemui",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.samsung.android.packageinstaller",
            "com.sec.android.app.packageinstaller",
            "com.miui.packageinstaller",
            "com.google.android.permissioncontroller",
            "com.android.permissioncontroller",
            "com.google.android.permission",
            "com.topjohnwu.magisk",
            "io.github.huskydg.magisk",
            "io.github.vvb2060.magisk",
            "me.weishu.kernelsu",
            "com.rifsxd.ksunext",
            "me.bmax.apatch",
            "com.whatsapp",
            "com.whatsapp.w4b",
            "com.google.ar.core",
            "com.google.android.apps.photos"
        )

        /**
         * All three permissions also sit in CRITICAL_DATA_PERMISSIONS, so they feed both
         * hasSmsAccess and sensitiveAccessCount.
         */
        private val SMS_PERMISSIONS = setOf(
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS
        )

        private val CALL_LOG_PERMISSIONS = setOf(
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG
        )

        /**
         * Used only as substrings of the lowercased package name or label, and only in combination
         * with a permission cluster.
         */
        private val RAT_KEYWORDS = setOf(
            "rat",
            "remote",
            "control",
            "admin",
            "service",
            "monitor",
            "inject",
            "stealer",
            "spy",
            "assist"
        )

        /**
         * displayNames must be lowercase, since they are matched against the lowercased label,
         * while trustedPrefixes are matched against the package name as written.
         */
        private data class BrandSpoofRule(
            val brandTitle: String,
            val displayNames: Set<String>,
            val trustedPrefixes: Set<String>
        )

        /**
         * Thirteen entries. Only the count of requested ones matters, and it is compared against
         * thresholds of 2 and 4.
         */
        private val CRITICAL_DATA_PERMISSIONS = setOf(
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        /**
         * Accented and plain spellings are both listed because matching is exact on the lowercased
         * text and does not fold diacritics.
         */
        private val FINANCIAL_KEYWORDS = setOf(
            "doviz",
            "döviz",
            "exchange",
            "forex",
            "currency",
            "coin",
            "crypto",
            "wallet",
            "bank",
            "banka",
            "credit",
            "kredi",
            "loan",
            "payment",
            "odeme",
            "ödeme",
            "trade",
            "borsa",
            "yatirim",
            "yatırım",
            "investment"
        )

        /**
         * Multi-word entries can only match a label, since package names contain no spaces, while
         * "com.services" targets package names.
         */
        private val DISGUISE_KEYWORDS = setOf(
            "services",
            "service",
            "com.services",
            "calculator",
            "hesap makinesi",
            "cleaner",
            "booster",
            "optimizer",
            "updater",
            "security service",
            "device service",
            "system service"
        )

        /**
         * Matching is exact on the lowercased package name, so entries must be written lowercase
         * to ever match.
         */
        private val BLACKLISTED_PACKAGES = setOf(
            "com.device.security",
            "com.mm.user",
            "com.vpn.free.migovpn",
            "com.aox.exsoft",
            "quizzical.washbowl.calamity",
            "com.cd3.app",
            "com.leapzip.animatedstickers.maker.android",
            "com.impressionism.prozs.app",
            "com.puzzlesnap.quickgame",
            "com.update.system.security",
            "com.android.chrome.update",
            "com.secure.vpn.fast.free",
            "com.flash.player.update",
            "com.system.service.accessibility",
            "com.google.play.services.update.security",
            "com.android.system.optimizer",
            "com.security.device.cleaner",
            "com.fast.cleaner.boost",
            "com.phone.cooler.master",
            "com.super.vpn.unlimited.free",
            "com.easy.loan.quick.cash",
            "com.bank.secure.login.verify",
            "com.whatsapp.update.service",
            "com.facebook.security.patch",
            "com.android.settings.security.update",
            "com.device.admin.protection",
            "com.tum.borsalar",
            "com.turkiye.nobetci.eczanelerim",
            "com.canli.tum.dovizler",
            "com.device.admin.protection",
            "com.calculator.delta.v1"
        )

        /**
         * A label matching any display name of a rule triggers that rule unless the package name
         * starts with one of its prefixes.
         */
        private val BRAND_SPOOF_RULES = listOf(
            BrandSpoofRule(
                brandTitle = "Google",
                displayNames = setOf(
                    "google",
                    "google play",
                    "google chrome",
                    "play protect"
                ),
                trustedPrefixes = setOf(
                    "com.google.",
                    "com.android.chrome",
                    "com.android.vending"
                )
            ),
            BrandSpoofRule(
                brandTitle = "Samsung",
                displayNames = setOf(
                    "samsung",
                    "galaxy store",
                    "samsung security"
                ),
                trustedPrefixes = setOf(
                    "com.samsung.",
                    "com.sec."
                )
            ),
            BrandSpoofRule(
                brandTitle = "WhatsApp",
                displayNames = setOf(
                    "whatsapp",
                    "whatsapp business"
                ),
                trustedPrefixes = setOf(
                    "com.whatsapp"
                )
            ),
            BrandSpoofRule(
                brandTitle = "Telegram",
                displayNames = setOf(
                    "telegram"
                ),
                trustedPrefixes = setOf(
                    "org.telegram."
                )
            )
        )

        /**
         * Each key is a lowercase keyword. Its set lists the only exact package names exempt from
         * the 26-point clone penalty for that keyword.
         */
        private val PROTECTED_APP_FAMILIES = mapOf(
            "whatsapp" to setOf("com.whatsapp", "com.whatsapp.w4b"),
            "telegram" to setOf("org.telegram.messenger", "org.telegram.messenger.web"),
            "facebook" to setOf("com.facebook.katana", "com.facebook.lite"),
            "instagram" to setOf("com.instagram.android"),
            "chrome" to setOf("com.android.chrome"),
            "steam" to setOf("com.valvesoftware.android.steam.community")
        )
    }
}
