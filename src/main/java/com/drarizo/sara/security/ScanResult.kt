/*
 * Sums up one scan: app counts, root state, scan time as text, and the findings for each app.
 */
package com.drarizo.sara.security

data class ScanResult(
    val scannedApps: Int,
    val suspiciousApps: Int,
    val highRiskApps: Int,
    val rootState: RootState,
    val lastScanAt: String,
    val findings: List<AppFinding>,
)
