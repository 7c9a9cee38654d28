/*
 * Holds rule counts and source details for threat intelligence data.
 */
package com.drarizo.sara.security.model

/**
 * Only lastSyncAt may be null, unlike updatedAt.
 */
data class ThreatIntelSummary(
    val signaturesCount: Int,
    val urlRuleCount: Int,
    val packageRuleCount: Int,
    val source: String,
    val updatedAt: String,
    val lastSyncAt: String?,
)
