/*
 * Adapts quarantine into a (RiskyFile) -> Unit callback: the scope, orchestrator, stores and
 * shared UI state are fixed at construction, and only the file varies per call.
 */
package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableState
import com.drarizo.sara.security.SecurityOrchestrator
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.WhitelistStore
import com.drarizo.sara.security.model.RiskyFile
import kotlinx.coroutines.CoroutineScope

internal class QuarantineAction(
    private val scope: CoroutineScope,
    private val orchestrator: SecurityOrchestrator,
    private val eventLogStore: EventLogStore,
    private val state: MutableState<AppUiState>,
    private val whitelistStore: WhitelistStore,
    private val localHashStore: LocalHashStore
) : (RiskyFile) -> Unit {
    /**
     * The RiskyFile is handed over as is, and the class keeps no state between calls, so one
     * instance can serve any number of files.
     */
    override fun invoke(file: RiskyFile) {
        quarantine(
            scope = scope,
            orchestrator = orchestrator,
            eventLogStore = eventLogStore,
            state = state,
            whitelistStore = whitelistStore,
            localHashStore = localHashStore,
            file = file
        )
    }
}
