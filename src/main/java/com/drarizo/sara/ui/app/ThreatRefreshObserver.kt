/*
 * On every lifecycle resume, calls refreshThreatTools with the captured stores and UI state, then
 * runs the supplied refreshInterventionHold callback.
 */
package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableState
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.WhitelistStore

internal class ThreatRefreshObserver(
    private val whitelistStore: WhitelistStore,
    private val localHashStore: LocalHashStore,
    private val eventLogStore: EventLogStore,
    private val state: MutableState<AppUiState>,
    private val refreshInterventionHold: () -> Unit
) : DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) {
        refreshThreatTools(
            whitelistStore = whitelistStore,
            localHashStore = localHashStore,
            eventLogStore = eventLogStore,
            state = state
        )
        // Runs after refreshThreatTools returns, keeping the same order on each resume; the
        // observer itself does nothing on the other lifecycle events.
        refreshInterventionHold()
    }
}
