/*
 * Holds a file scan's score, verdict and reasons; sha256 is nullable.
 */
package com.drarizo.sara.security.model

data class ApkScanResult(
    val displayName: String,
    val extension: String,
    val riskScore: Int,
    val verdict: String,
    val reasons: List<String>,
    val sha256: String?,
)
