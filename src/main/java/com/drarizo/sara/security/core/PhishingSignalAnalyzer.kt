/*
 * Looks for links in a piece of text and returns a phishing signal built from the riskiest of
 * them. scanText pulls up to 12 distinct link candidates out of the text and passes each to the
 * injected UrlRiskAnalyzer. It raises every resulting score by a fixed amount per phishing phrase
 * found anywhere in the text, then drops findings under 20. The highest finding becomes the
 * summary, prefixed by a sentence that warningPrefix picks from the source label. The text yields
 * no signal when it is blank, contains no link, or has no finding that reaches 20.
 */
package com.drarizo.sara.security.core

/**
 * Holds no state beyond the injected analyzer, so one instance can scan any number of texts in any
 * order.
 */
class PhishingSignalAnalyzer(private val urlRiskAnalyzer: UrlRiskAnalyzer) {

    /**
     * The source label only chooses the summary's opening sentence and is copied unchanged into
     * the signal; the text is what gets searched.
     */
    fun scanText(source: String, text: String): PhishingSignal? {
        val normalizedText = text.trim()
        // Whitespace-only input returns before any regex or URL scanning is done.
        if (normalizedText.isBlank()) return null

        // The lowercased copy is used only for phrase matching; links are extracted from the
        // trimmed text so their original case is kept in the findings.
        val lowerText = normalizedText.lowercase()

        // Trailing punctuation is stripped repeatedly from the right, so "example.com)." becomes
        // "example.com". Deduplication runs after stripping, so "a.com" and "a.com," count as one
        // link. Only the first 12 distinct links in text order are scanned.
        val urls = LINK_REGEX.findAll(normalizedText)
            .map { it.value.trim().trimEnd('.', ',', ';', ')', ']') }
            // Keep only candidates that contain at least one dot
            .filter { candidate -> candidate.count { it == '.' } >= 1 }
            .distinct()
            .take(12)
            .toList()

        // Phishing phrases alone never produce a signal; at least one link is required.
        if (urls.isEmpty()) return null

        // Matching is a plain substring test on the lowercased text, which is why the list carries
        // both the accented and the ASCII spelling of each Turkish phrase. Each phrase counts once
        // no matter how often it appears, in the text or in the list.
        val matchedKeywords = PHISHING_KEYWORDS.filter { lowerText.contains(it) }.distinct()

        // The keyword bonus is the same for every link. A link scored 10 with two matched phrases
        // rises to 22 and is kept, while with one phrase it reaches only 16 and is dropped.
        // Phrases can overlap: "Netflix payment failed" matches both "payment failed" and "netflix
        // payment failed", adding 12. The reason lists at most the first four matched phrases in
        // list order, not text order.
        val findings = urls
            .map { url -> urlRiskAnalyzer.scan(url) }
            .map { finding ->
                if (matchedKeywords.isEmpty()) return@map finding

                // Each matched keyword adds 6 points, capped at 100
                val adjustedScore = (finding.riskScore + matchedKeywords.size * 6).coerceAtMost(100)
                finding.copy(
                    riskScore = adjustedScore,
                    reasons = finding.reasons +
                        "Mesaj phishing kelimeleri içeriyor: ${matchedKeywords.take(4).joinToString(", ")}"
                )
            }
            .filter { it.riskScore >= 20 }
            .sortedByDescending { it.riskScore }

        // This is empty when every scanned link stayed below 20 even after the keyword bonus.
        if (findings.isEmpty()) return null

        // The sort is stable, so when scores tie the link that appeared first in the text is
        // chosen.
        val best = findings.first()
        val prefix = warningPrefix(source)
        // Every finding that reached 20 is carried in matches, highest first, and not only the one
        // named in the summary.
        return PhishingSignal(
            source = source,
            riskScore = best.riskScore,
            summary = "$prefix Şüpheli bağlantı: ${best.url}",
            matches = findings
        )
    }

    /**
     * Labels are compared after lowercasing, so "SMS" and "sms" get the same sentence. Any label
     * not listed, including an empty one, gets the generic content sentence.
     */
    private fun warningPrefix(source: String): String {
        return when (source.lowercase()) {
            "tarayıcı" -> "Bu bağlantı phishing olabilir."
            "tarayıcı bildirimi" -> "Bu bağlantı phishing olabilir."
            "e-posta" -> "Bu e-posta phishing olabilir."
            "e-posta bildirimi" -> "Bu e-posta phishing olabilir."
            "sms" -> "Bu SMS phishing olabilir."
            "çağrı", "telefon araması" -> "Bu çağrı phishing olabilir."
            else -> "Bu içerik phishing olabilir."
        }
    }

    companion object {
        /**
         * The scheme is optional, so bare hosts match. Each hostname label is 1 to 63 letters,
         * digits or hyphens, with no hyphen at either end, and is followed by a dot. The last part
         * must be two or more letters, and any path runs to the next whitespace. As a result, any
         * dotted word ending in letters, such as "file.txt", is treated as a link.
         */
        private val LINK_REGEX = Regex(
            """(?i)\b((?:https?://)?(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\.)+[a-z]{2,}(?:/[^\s]*)?)""",
            setOf(RegexOption.IGNORE_CASE)
        )

        /**
         * Every entry is lowercase because it is matched against the lowercased text. A few
         * entries appear twice, and the distinct() call in scanText keeps these from being counted
         * twice.
         */
        private val PHISHING_KEYWORDS = listOf(
            // TR: Hesap askıda / kilitlendi / bloke edildi
            "hesabınız askıya alındı",
            "hesabiniz askiya alindi",
            "hesabınız bloke edildi",
            "hesabiniz bloke edildi",
            "hesabınız kilitlendi",
            "hesabiniz kilitlendi",
            "hesabınız donduruldu",
            "hesabiniz donduruldu",

            // TR: Şifre / oturum / kimlik doğrulama
            "şifrenizi yenileyin",
            "sifrenizi yenileyin",
            "şifre sıfırlama",
            "sifre sifirlama",
            "oturumunuzu doğrulayın",
            "oturumunuzu dogrulayin",
            "kimliğinizi doğrulayın",
            "kimliginizi dogrulayin",
            "hesabınızı doğrulayın",
            "hesabinizi dogrulayin",
            "güvenlik doğrulaması gerekli",
            "guvenlik dogrulamasi gerekli",
            "iki adımlı doğrulama gerekli",
            "iki adimli dogrulama gerekli",
            "şüpheli giriş tespit edildi",
            "supheli giris tespit edildi",
            "yetkisiz erişim",
            "yetkisiz erisim",

            // TR: Bilgi güncelleme
            "bilgilerinizi güncelleyin",
            "bilgilerinizi guncelleyin",
            "hesap bilgilerinizi güncelleyin",
            "hesap bilgilerinizi guncelleyin",

            // TR: Kart / ödeme sorunları
            "kartınız askıya alındı",
            "kartiniz askiya alindi",
            "kart doğrulama gerekli",
            "kart dogrulama gerekli",
            "ödeme başarısız",
            "odeme basarisiz",
            "ödemeniz reddedildi",
            "odemeniz reddedildi",
            "ödeme alınamadı",
            "odeme alinamadi",
            "fatura ödenmedi",
            "fatura odenmedi",
            "ödeme onayı bekleniyor",
            "odeme onayi bekleniyor",

            // TR: İşlem başarısız
            "işlem başarısız",
            "islem basarisiz",
            "işlem onaylanmadı",
            "islem onaylanmadi",

            // TR: Son uyarı / silinecek / kapatılacak
            "son uyarı",
            "son uyari",
            "hesabınız silinecek",
            "hesabiniz silinecek",
            "hesabınız kapatılacak",
            "hesabiniz kapatilacak",

            // TR: Acil / tıkla
            "acil işlem gerekli",
            "acil islem gerekli",
            "hemen giriş yapın",
            "hemen giris yapin",
            "bağlantıya tıklayın",
            "baglantiya tiklayin",

            // TR: Ödül / çekiliş
            "ödül kazandınız",
            "odul kazandiniz",
            "çekiliş kazandınız",
            "cekilis kazandiniz",

            // TR: Teslimat / kargo
            "paketiniz beklemede",
            "paketiniz beklemede",
            "teslimat başarısız",
            "teslimat basarisiz",
            "kargo teslim edilemedi",
            "kargo teslim edilemedi",
            "ptt teslimat başarısız",
            "ptt teslimat basarisiz",

            // TR: Banka / e-devlet / cüzdan
            "iban doğrulama",
            "iban dogrulama",
            "banka hesabınız askıya alındı",
            "banka hesabiniz askiya alindi",
            "e-devlet doğrulama",
            "edevlet dogrulama",
            "papara doğrulama",
            "papara dogrulama",

            // EN: Account verification / suspended / locked / suspicious activity
            "verify your account",
            "verify account",
            "confirm your account",
            "confirm account",
            "account suspended",
            "account suspension",
            "account locked",
            "account temporarily locked",
            "account disabled",
            "account restricted",
            "unusual activity detected",
            "suspicious activity",
            "suspicious login attempt",
            "new login detected",
            "unauthorized access detected",
            "unauthorized login",

            // EN: Identity / password / information updates
            "verify your identity",
            "identity verification required",
            "confirm your identity",
            "identity check",
            "reset your password",
            "password reset required",
            "update your password",
            "change your password",
            "update your information",
            "update account info",
            "update your billing",
            "billing update required",

            // EN: Payment / transaction / delivery issues
            "payment declined",
            "payment failed",
            "transaction failed",
            "transaction declined",
            "invoice unpaid",
            "unpaid invoice",
            "delivery failed",
            "shipment failed",
            "package on hold",
            "shipment on hold",

            // EN: Urgency
            "urgent action required",
            "immediate action required",
            "final warning",
            "last warning",
            "security alert",
            "security notice",
            "click here to verify",
            "click to verify",
            "click below to continue",
            "click here to continue",
            "limited time action",
            "time sensitive action",

            // EN: Account closure threats / login and billing verification
            "your account will be closed",
            "account will be terminated",
            "confirm your login",
            "login verification required",
            "verify your billing info",
            "billing verification required",
            "bank verification required",
            "bank account verification",
            "credit card verification",
            "card verification required",
            "login attempt blocked",
            "login blocked",
            "session expired",
            "login expired",
            "reauthenticate required",
            "authentication required",

            // BRAND: Steam / PayPal / Apple / Google / Microsoft / Facebook / Instagram / Netflix / Amazon
            "steam security",
            "steam doğrulama",
            "steam dogrulama",
            "paypal verification",
            "paypal account limited",
            "apple id locked",
            "apple id verification required",
            "google account security alert",
            "google verify account",
            "microsoft account verification",
            "microsoft security alert",
            "facebook security alert",
            "facebook login alert",
            "instagram login attempt",
            "instagram suspicious login",
            "netflix payment failed",
            "netflix billing issue",
            "amazon account suspended",
            "amazon verify account",

            // EN: Prize / reward / gift
            "win prize now",
            "you won a prize",
            "free reward claim",
            "claim your reward",
            "gift card waiting",
            "free gift card",
            "exclusive offer click now",
            "limited offer claim",
            "bonus waiting for you",
            "reward pending",
            "claim now urgent",
            "act now limited",

            // TR: Genel şüpheli fiiller
            "doğrulamak için tıklayın",
            "dogrulamak icin tiklayin",
            "hemen doğrula",
            "hemen dogrula",
            "bilgilerinizi doğrulayın",
            "bilgilerinizi dogrulayin",
            "giriş yaparak onaylayın",
            "giris yaparak onaylayin",
            "hesap güvenliği uyarısı",
            "hesap guvenligi uyarisi",
            "şifre güncelle",
            "sifre guncelle",
            "hesap kontrolü gerekli",
            "hesap kontrolu gerekli"
        )
    }
}
