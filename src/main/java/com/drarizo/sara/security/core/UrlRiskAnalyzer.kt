/*
 * Scores a URL by adding a fixed weight for each warning signal that fires, then maps the total to
 * one of three verdicts. The input is trimmed, given an https prefix if needed and parsed with
 * Uri, and its host and path are lowercased for matching. Keyword signals use both the threat
 * intel loaded from ThreatIntelStore and the two built-in lists in the companion object. Each
 * signal that fires adds one reason. If none fire, a single default reason is returned.
 */
package com.drarizo.sara.security.core

import android.content.Context
import android.net.Uri
import com.drarizo.sara.security.model.UrlScanResult
import java.util.Locale

class UrlRiskAnalyzer(context: Context) {
    private val threatIntelStore = ThreatIntelStore(context)

    fun scan(url: String): UrlScanResult {
        // The trimmed text is what comes back as url, and blank input returns score 0 before any
        // parsing or intel load.
        val normalized = url.trim()
        if (normalized.isBlank()) {
            return UrlScanResult(
                url = normalized,
                riskScore = 0,
                verdict = "Boş",
                reasons = listOf("Analiz için bir URL gir."),
            )
        }

        val uri = Uri.parse(if (normalized.startsWith("http://") || normalized.startsWith("https://")) normalized else "https://$normalized")
        val host = uri.host.orEmpty().lowercase(Locale.ROOT)
        val path = uri.path.orEmpty().lowercase(Locale.ROOT)
        // Intel is read again on every scan call, not cached in this class.
        val threatIntel = threatIntelStore.loadIntel()
        var score = 0
        val reasons = mutableListOf<String>()

        if (uri.scheme != "https") {
            score += 15
            reasons += "HTTPS yerine güvenli olmayan şema kullanıyor"
        }

        if (host.startsWith("xn--")) {
            score += 18
            reasons += "Punycode alan adı kimlik avı riski taşıyabilir"
        }

        if (host.matches(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+"))) {
            score += 18
            reasons += "Ham IP adresi kullanıyor"
        }

        // Checks the whole trimmed input, so an @ in the path or query also adds 15.
        if (normalized.contains("@")) {
            score += 15
            reasons += "URL içinde @ karakteri saklama amacıyla kullanılıyor olabilir"
        }

        // Intel keywords are matched as substrings of the lowercased host or path only, not the
        // query.
        if (threatIntel.riskyDomainKeywords.any { host.contains(it) || path.contains(it) }) {
            score += 35
            reasons += "Tehdit istihbaratı içinde şüpheli alan adı veya yol anahtar kelimesi bulundu"
        }

        // Exact brand hosts and their subdomains (such as "m.google.com") are skipped; edit
        // distance 1 or 2 counts, e.g. "paypa1.com" vs "paypal.com" is 1, adding 48.
        val lookalike = KNOWN_BRAND_HOSTS.firstOrNull { brand ->
            host != brand && !host.endsWith(".$brand") && levenshteinDistance(host, brand) in 1..2
        }
        if (lookalike != null) {
            score += 48
            reasons += "Alan adı tanınan bir markayı taklit ediyor olabilir: $lookalike"
        }

        // Path is lowercased but the raw input is not, so LOGIN in a query would not match.
        if (SUSPICIOUS_PATH_KEYWORDS.any { path.contains(it) || normalized.contains(it) }) {
            score += 12
            reasons += "Giriş doğrulama veya hesap ele geçirme amaçlı yol anahtar kelimesi içeriyor olabilir"
        }

        if ((uri.query ?: "").length > 120) {
            score += 8
            reasons += "Aşırı uzun sorgu parametresi içeriyor"
        }

        // There is no cap. For example, http (15) plus a raw IP (18) plus login (12) gives 45,
        // which is the middle tier; an added @ makes 60, which is the top tier.
        val verdict = when {
            score >= 50 -> "Yüksek Risk"
            score >= 20 -> "İzlenmeli"
            else -> "Temiz"
        }

        return UrlScanResult(
            url = normalized,
            riskScore = score,
            verdict = verdict,
            reasons = if (reasons.isEmpty()) listOf("Belirgin tehdit sinyali bulunmadı.") else reasons,
        )
    }

    /**
     * Edit distance kept in one reused row. For example, gogle.com vs google.com gives 1.
     */
    private fun levenshteinDistance(left: String, right: String): Int {
        if (left == right) return 0
        if (left.isEmpty()) return right.length
        if (right.isEmpty()) return left.length

        // Row 0 holds the distance from the empty prefix of left to each prefix of right.
        val costs = IntArray(right.length + 1) { it }
        for (i in left.indices) {
            var previousDiagonal = i
            costs[0] = i + 1
            for (j in right.indices) {
                // The old value is saved before it is overwritten, so it can act as the diagonal
                // for column j+1.
                val previousTop = costs[j + 1]
                val substitutionCost = previousDiagonal + if (left[i] == right[j]) 0 else 1
                val insertCost = costs[j + 1] + 1
                val deleteCost = costs[j] + 1
                costs[j + 1] = minOf(insertCost, deleteCost, substitutionCost)
                previousDiagonal = previousTop
            }
        }
        return costs[right.length]
    }

    companion object {
        /**
         * Order matters, because firstOrNull reports only the first brand within distance 1..2.
         */
        private val KNOWN_BRAND_HOSTS = listOf(
            "steamcommunity.com",
            "steampowered.com",
            "store.steampowered.com",
            "accounts.google.com",
            "google.com",
            "whatsapp.com",
            "facebook.com",
            "instagram.com",
            "paypal.com",
            "microsoftonline.com",
            "apple.com",
            "icloud.com",
            "amazon.com",
            "netflix.com",
            "binance.com",
            "coinbase.com",
            "telegram.org",
        )

        /**
         * Matched against the lowercased path and the raw trimmed input.
         */
        private val SUSPICIOUS_PATH_KEYWORDS = listOf(
            "login",
            "signin",
            "verify",
            "wallet",
            "re-auth",
            "security-check",
            "account-update",
            "support-case",
        )
    }
}
