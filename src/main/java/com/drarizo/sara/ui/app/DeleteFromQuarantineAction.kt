/*
 * Turns a stored path into a call to deleteFromQuarantine, along with the coroutine scope,
 * orchestrator, three stores and shared UI state captured at construction.
 */
package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableState
import com.drarizo.sara.security.SecurityOrchestrator
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.WhitelistStore
import kotlinx.coroutines.CoroutineScope

internal class DeleteFromQuarantineAction(
    private val scope: CoroutineScope,
    private val orchestrator: SecurityOrchestrator,
    private val eventLogStore: EventLogStore,
    private val state: MutableState<AppUiState>,
    private val whitelistStore: WhitelistStore,
    private val localHashStore: LocalHashStore,
) : (String) -> Unit {
    /**
     * The storedPath is passed on unchanged, and this class makes no checks of its own; only the
     * path differs from one call to the next.
     */
    override fun invoke(storedPath: String) {
        deleteFromQuarantine(
            scope = scope,
            orchestrator = orchestrator,
            eventLogStore = eventLogStore,
            state = state,
            whitelistStore = whitelistStore,
            localHashStore = localHashStore,
            storedPath = storedPath,
        )
    }
}
