/*
 * Packages the export-report operation as a no-argument function object. The constructor captures
 * a coroutine scope, the event log, exporter, whitelist and local hash stores, and the shared UI
 * state. Each invocation hands all of them to exportReport.
 */
package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableState

import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.ReportExporter
import com.drarizo.sara.security.core.WhitelistStore

import kotlinx.coroutines.CoroutineScope

internal class ExportReportAction(
    private val scope: CoroutineScope,
    private val eventLogStore: EventLogStore,
    private val reportExporter: ReportExporter,
    private val whitelistStore: WhitelistStore,
    private val localHashStore: LocalHashStore,
    private val state: MutableState<AppUiState>,
) : () -> Unit {
    override fun invoke() {
        exportReport(scope, eventLogStore, reportExporter, whitelistStore, localHashStore, state)
    }
}
