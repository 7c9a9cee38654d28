/*
 * Bundles the local hash store, event log store and shared UI state into a no-argument callback
 * that runs addLocalHash with all three.
 */
package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableState
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.LocalHashStore

internal class AddLocalHashAction(
    private val localHashStore: LocalHashStore,
    private val eventLogStore: EventLogStore,
    private val state: MutableState<AppUiState>
) : () -> Unit {
    override fun invoke() = addLocalHash(localHashStore, eventLogStore, state)
}
