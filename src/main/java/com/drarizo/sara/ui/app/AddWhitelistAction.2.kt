package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableState

import com.drarizo.sara.security.SecurityOrchestrator
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.WhitelistStore

import kotlinx.coroutines.CoroutineScope

internal class AddWhitelistAction(
    private val whitelistStore: WhitelistStore,
    private val eventLogStore: EventLogStore,
    private val state: MutableState<AppUiState>,
    private val scope: CoroutineScope,
    private val orchestrator: SecurityOrchestrator,
    private val localHashStore: LocalHashStore,
) : (String) -> Unit {
    /**
     * The hash is appended after the captured dependencies, matching addWhitelist's parameter
     * order. That order differs from this constructor's, so check it when either changes.
     */
    override fun invoke(hash: String) {
        addWhitelist(
            whitelistStore,
            eventLogStore,
            state,
            scope,
            orchestrator,
            localHashStore,
            hash,
        )
    }
}
