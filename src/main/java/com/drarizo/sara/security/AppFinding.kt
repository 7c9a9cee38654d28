/*
 * Holds one app's risk score and level, with its reasons and install time as text.
 */
package com.drarizo.sara.security

data class AppFinding(
    val appName: String,
    val packageName: String,
    val riskScore: Int,
    val level: RiskLevel,
    val reasons: List<String>,
    val installedAt: String,
)
