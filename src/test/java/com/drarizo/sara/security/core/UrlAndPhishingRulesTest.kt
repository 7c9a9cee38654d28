/*
 * Checks the weights UrlRiskAnalyzer gives to URL features, how its score maps to a verdict, and
 * how PhishingSignalAnalyzer turns message text into a signal. PhishingSignalAnalyzer is built on
 * the same analyzer instance. Both are created lazily from the Robolectric application context and
 * shared within each test.
 */
package com.drarizo.sara.security.core

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UrlAndPhishingRulesTest {
    private val urlAnalyzer by lazy { UrlRiskAnalyzer(ApplicationProvider.getApplicationContext()) }
    private val phishing by lazy { PhishingSignalAnalyzer(urlAnalyzer) }

    private fun score(url: String) = urlAnalyzer.scan(url).riskScore

    @Test
    fun eachUrlRuleAddsItsOwnWeight() {
        // A bare host with no scheme scores 0. Each later URL trips exactly one rule, so its score
        // is that rule's weight alone: plain http 15, punycode host 18, IP host 18, user-info 15,
        // a risky domain word 35, a login path 12, and a very long query 8.
        assertEquals(0, score("example.org"))
        assertEquals(15, score("http://example.org"))
        assertEquals(18, score("https://xn--exmple-cua.org"))
        assertEquals(18, score("https://203.0.113.7/"))
        assertEquals(15, score("https://example.org@files.example.net"))
        assertEquals(35, score("https://phish-center.example"))
        assertEquals(12, score("https://example.org/account/login"))
        assertEquals(8, score("https://example.org/?q=" + "a".repeat(120)))
    }

    @Test
    fun lookalikesCountAtEditDistanceOneOrTwoButNotTheBrandItself() {
        // The brand host itself scores 0. One changed character scores 48 under either TLD. A name
        // more than two substitutions away scores 0, and a subdomain of a real brand host is not
        // flagged.
        assertEquals(0, score("https://paypal.com"))
        assertEquals(48, score("https://paypa1.com"))
        assertEquals(48, score("https://paypa1.co"))
        assertEquals(0, score("https://pbyq1l.com"))
        assertEquals(0, score("https://m.google.com"))
    }

    @Test
    fun verdictsFollowThe20And50Thresholds() {
        // Blank input gets the empty verdict. A score of 15 stays below 20, and 48 falls between
        // 20 and 50. The last URL adds http 15, lookalike 48 and login path 12 to reach 75, which
        // is at or above 50.
        assertEquals("Boş", urlAnalyzer.scan("  ").verdict)
        assertEquals("Temiz", urlAnalyzer.scan("http://example.org").verdict)
        assertEquals("İzlenmeli", urlAnalyzer.scan("https://paypa1.com").verdict)
        val high = urlAnalyzer.scan("http://paypa1.com/login")
        assertEquals(75 to "Yüksek Risk", high.riskScore to high.verdict)
        // A zero-score URL gets one fixed reason line rather than an empty list.
        assertEquals(listOf("Belirgin tehdit sinyali bulunmadı."), urlAnalyzer.scan("https://example.org").reasons)
    }

    @Test
    fun textWithoutARiskyLinkGivesNoSignal() {
        // scanText returns null for blank text, for text with no link, and for a link whose score
        // of 15 stays under the cutoff.
        assertNull(phishing.scanText("SMS", "   "))
        assertNull(phishing.scanText("SMS", "Yarın görüşürüz, akşam ararım"))
        assertNull(phishing.scanText("SMS", "Ayrıntılar http://example.org adresinde"))
    }

    @Test
    fun keywordsLiftAWeakLinkOverTheCutoff() {
        // The same 15-point link plus the phrase "verify your account" reaches 21. The matched
        // phrase is recorded as the link's last reason.
        val signal = phishing.scanText("SMS", "Verify your account: http://example.org")!!
        assertEquals(21, signal.riskScore)
        assertTrue(signal.matches.single().reasons.last().contains("verify your account"))
        assertEquals("Bu SMS phishing olabilir. Şüpheli bağlantı: http://example.org", signal.summary)
    }

    @Test
    fun linksAreTrimmedDeduplicatedAndCappedAtTwelve() {
        // The trailing ")." is stripped and the repeated link is dropped. The summary's opening
        // words depend on the source label passed in, and 14 distinct links yield only 12 matches.
        val signal = phishing.scanText("Tarayıcı", "Bak: http://paypa1.com/login). ve http://paypa1.com/login")!!
        assertEquals(listOf("http://paypa1.com/login"), signal.matches.map { it.url })
        assertTrue(signal.summary.startsWith("Bu bağlantı phishing olabilir."))
        val many = (1..14).joinToString(" ") { "http://site$it.example" }
        assertEquals(12, phishing.scanText("Bilinmeyen", "Security alert $many")!!.matches.size)
        assertTrue(phishing.scanText("Bilinmeyen", "Security alert $many")!!.summary.startsWith("Bu içerik phishing olabilir."))
    }
}
