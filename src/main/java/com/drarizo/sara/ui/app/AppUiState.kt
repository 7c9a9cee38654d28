/*
 * Holds one immutable screen state: the selected tab, scan progress, the latest snapshot and scan
 * results, text inputs, lists and the last report path.
 */
package com.drarizo.sara.ui.app

import com.drarizo.sara.security.model.ApkScanResult
import com.drarizo.sara.security.model.EventLogEntry
import com.drarizo.sara.security.model.RootAccessState
import com.drarizo.sara.security.model.SecuritySnapshot
import com.drarizo.sara.security.model.UrlScanResult

/**
 * Every field has a default, so AppUiState() is the starting state, and changes are made with
 * copy().
 */
data class AppUiState(
    val activeTab: AppTab = AppTab.Panel,
    val isScanning: Boolean = false,
    val snapshot: SecuritySnapshot? = null,
    val rootAccessState: RootAccessState? = null,
    val statusMessage: String? = null,
    val lockdownOverride: Boolean = false,
    val urlInput: String = "",
    val urlScanResult: UrlScanResult? = null,
    val apkScanResult: ApkScanResult? = null,
    val hashInput: String = "",
    val whitelistPackages: List<String> = emptyList(),
    val localHashes: List<String> = emptyList(),
    val eventLogs: List<EventLogEntry> = emptyList(),
    val lastReportPath: String? = null
)
