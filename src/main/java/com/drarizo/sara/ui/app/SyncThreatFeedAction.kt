/*
 * Exposes syncThreatFeed as a no-argument callback. It captures the coroutine scope, UI settings,
 * shared UI state, threat intel store, orchestrator, and the whitelist, local hash and event log
 * stores, then forwards them together on every invocation.
 */
package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableState

import com.drarizo.sara.security.SecurityOrchestrator
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.ThreatIntelStore
import com.drarizo.sara.security.core.WhitelistStore
import com.drarizo.sara.security.model.UiSettings

import kotlinx.coroutines.CoroutineScope

internal class SyncThreatFeedAction(
    private val scope: CoroutineScope,
    private val settings: UiSettings,
    private val state: MutableState<AppUiState>,
    private val threatIntelStore: ThreatIntelStore,
    private val orchestrator: SecurityOrchestrator,
    private val whitelistStore: WhitelistStore,
    private val localHashStore: LocalHashStore,
    private val eventLogStore: EventLogStore,
) : () -> Unit {
    override fun invoke() {
        syncThreatFeed(
            scope,
            settings,
            state,
            threatIntelStore,
            orchestrator,
            whitelistStore,
            localHashStore,
            eventLogStore,
        )
    }
}
