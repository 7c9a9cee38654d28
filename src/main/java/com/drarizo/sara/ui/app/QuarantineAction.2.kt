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
    private val localHashStore: LocalHashStore,
) : (RiskyFile) -> Unit {
    /**
     * Takes the whole RiskyFile rather than a hash or path. It is forwarded last, after the
     * dependencies fixed at construction.
     */
    override fun invoke(risk: RiskyFile) {
        quarantine(
            scope,
            orchestrator,
            eventLogStore,
            state,
            whitelistStore,
            localHashStore,
            risk,
        )
    }
}
