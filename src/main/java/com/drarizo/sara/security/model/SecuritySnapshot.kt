/*
 * Bundles the outcome of one security scan into a single immutable value: app counts, a score,
 * per-area summaries and lists of findings.
 */
package com.drarizo.sara.security.model

/**
 * Callers may leave out the last three fields, which gives no automatic actions, no lockdown
 * request and no peripheral alert.
 */
data class SecuritySnapshot(
    val scannedApps: Int,
    val suspiciousApps: Int,
    val highRiskApps: Int,
    val securityScore: Int,
    val rootState: RootState,
    val rootAccess: RootAccessState,
    val deviceIntegrity: DeviceIntegritySummary,
    val deviceActivity: DeviceActivitySummary,
    val threatIntel: ThreatIntelSummary,
    val fileScan: FileScanSummary,
    val lastScanAt: String,
    val findings: List<AppFinding>,
    val riskyFiles: List<RiskyFile>,
    val quarantinedFiles: List<QuarantinedFile>,
    val automaticActions: List<String> = emptyList(),
    val requiresEmergencyLockdown: Boolean = false,
    val peripheralAlert: String? = null,
)
