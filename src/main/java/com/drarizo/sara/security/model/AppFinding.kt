/*
 * Describes one scored app, with its level, reasons and install time text.
 */
package com.drarizo.sara.security.model

data class AppFinding(
    val appName: String,
    val packageName: String,
    val riskScore: Int,
    val level: RiskLevel,
    val reasons: List<String>,
    val installedAt: String,
)
