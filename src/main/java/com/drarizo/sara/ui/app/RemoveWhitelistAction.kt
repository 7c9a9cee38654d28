/*
 * Forms the package-name callback that runs removeWhitelist, holding the same dependencies as
 * AddWhitelistAction: the whitelist, event log and local hash stores, the UI state, a scope and
 * the orchestrator.
 */
package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableState
import com.drarizo.sara.security.SecurityOrchestrator
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.WhitelistStore
import kotlinx.coroutines.CoroutineScope

internal class RemoveWhitelistAction(
    private val whitelistStore: WhitelistStore,
    private val eventLogStore: EventLogStore,
    private val state: MutableState<AppUiState>,
    private val scope: CoroutineScope,
    private val orchestrator: SecurityOrchestrator,
    private val localHashStore: LocalHashStore
) : (String) -> Unit {
    /**
     * All arguments go by name, so the constructor's parameter order and the callee's order cannot
     * swap them.
     */
    override fun invoke(packageName: String) = removeWhitelist(
        whitelistStore = whitelistStore,
        eventLogStore = eventLogStore,
        state = state,
        scope = scope,
        orchestrator = orchestrator,
        localHashStore = localHashStore,
        packageName = packageName
    )
}
