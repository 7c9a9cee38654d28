package com.drarizo.sara.security.core

import com.drarizo.sara.security.model.UrlScanResult

/**
 * One phishing verdict for a piece of text. riskScore is the best match's score, and matches are
 * sorted by descending score, so the first match is the link the summary names.
 */
data class PhishingSignal(
    val source: String,
    val riskScore: Int,
    val summary: String,
    val matches: List<UrlScanResult>
)
