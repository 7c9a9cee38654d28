/*
 * Builds a report file from the current UI snapshot and the event log, whitelist and local hash
 * lists, passing all four to the report exporter.
 */
package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableState
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.ReportExporter
import com.drarizo.sara.security.core.WhitelistStore
import java.io.File

internal suspend fun exportReportFile(
    reportExporter: ReportExporter,
    eventLogStore: EventLogStore,
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
    state: MutableState<AppUiState>,
): File {
    // The snapshot is read from state.value once, so it reflects the UI state at the moment the
    // export starts.
    return reportExporter.export(
        snapshot = state.value.snapshot,
        logs = eventLogStore.list(),
        whitelist = whitelistStore.list(),
        localHashes = localHashStore.list(),
    )
}
