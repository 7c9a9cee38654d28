/*
 * Carries the outcome of scanning one URL: a numeric risk score, a verdict and the reasons behind
 * it.
 */
package com.drarizo.sara.security.model

data class UrlScanResult(
    val url: String,
    val riskScore: Int,
    val verdict: String,
    val reasons: List<String>
)
