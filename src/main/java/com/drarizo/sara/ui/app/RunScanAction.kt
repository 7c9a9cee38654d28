/*
 * Provides a no-argument callback that starts runScan with a fixed coroutine scope, shared UI
 * state, orchestrator and the whitelist, local hash and event log stores.
 */
package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableState
import com.drarizo.sara.security.SecurityOrchestrator
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.WhitelistStore
import kotlinx.coroutines.CoroutineScope

internal class RunScanAction(
    private val scope: CoroutineScope,
    private val state: MutableState<AppUiState>,
    private val orchestrator: SecurityOrchestrator,
    private val whitelistStore: WhitelistStore,
    private val localHashStore: LocalHashStore,
    private val eventLogStore: EventLogStore
) : () -> Unit {
    /**
     * Every invocation passes the same captured objects; this class does nothing to prevent or
     * track overlapping scans.
     */
    override fun invoke() = runScan(
        scope = scope,
        state = state,
        orchestrator = orchestrator,
        whitelistStore = whitelistStore,
        localHashStore = localHashStore,
        eventLogStore = eventLogStore
    )
}
