/*
 * Immutable data holder that bundles activity counters, last-seen values and watch flags into one
 * value.
 */
package com.drarizo.sara.security.model

/**
 * The nullable last-seen fields may be null, and recentThreatSignals is an empty list when it is
 * omitted.
 */
data class DeviceActivitySummary(
    val localOnlyNotice: String,
    val smsEvents: Int,
    val emailEvents: Int,
    val incomingCalls: Int,
    val browserSessions: Int,
    val phishingAlerts: Int,
    val lastBrowserPackage: String?,
    val lastEmailPackage: String?,
    val lastObservedAt: String?,
    val lastNewPackage: String?,
    val installWatchStatus: String,
    val accessibilityWatchEnabled: Boolean,
    val notificationAccessEnabled: Boolean,
    val lastPhishingSource: String?,
    val lastPhishingTarget: String?,
    val recentThreatSignals: List<LocalThreatSignal> = emptyList()
)
