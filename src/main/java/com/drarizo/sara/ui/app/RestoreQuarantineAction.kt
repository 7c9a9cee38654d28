package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableState
import com.drarizo.sara.security.SecurityOrchestrator
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.WhitelistStore
import kotlinx.coroutines.CoroutineScope

/**
 * Restores by package name. What happens for a name that is not in quarantine is decided by
 * restoreQuarantine, not here.
 */
internal class RestoreQuarantineAction(
    private val scope: CoroutineScope,
    private val orchestrator: SecurityOrchestrator,
    private val eventLogStore: EventLogStore,
    private val state: MutableState<AppUiState>,
    private val whitelistStore: WhitelistStore,
    private val localHashStore: LocalHashStore
) : (String) -> Unit {
    override fun invoke(packageName: String) {
        restoreQuarantine(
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
