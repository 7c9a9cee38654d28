package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableState
import com.drarizo.sara.security.SecurityOrchestrator
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.WhitelistStore
import kotlinx.coroutines.CoroutineScope

/**
 * Deletes a quarantined entry by package name. The name is forwarded without checks, so an empty
 * name or missing entry is handled by deleteFromQuarantine.
 */
internal class DeleteFromQuarantineAction(
    private val scope: CoroutineScope,
    private val orchestrator: SecurityOrchestrator,
    private val eventLogStore: EventLogStore,
    private val state: MutableState<AppUiState>,
    private val whitelistStore: WhitelistStore,
    private val localHashStore: LocalHashStore
) : (String) -> Unit {
    override fun invoke(packageName: String) {
        deleteFromQuarantine(
            scope = scope,
            orchestrator = orchestrator,
            eventLogStore = eventLogStore,
            state = state,
            whitelistStore = whitelistStore,
            localHashStore = localHashStore,
            packageName = packageName
        )
    }
}
