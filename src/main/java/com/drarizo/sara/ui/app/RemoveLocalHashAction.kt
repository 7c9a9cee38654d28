/*
 * Adapts removeLocalHash to a (String) -> Unit callback. The stores and UI state are fixed at
 * construction, and only the hash varies from call to call.
 */
package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableState

import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.WhitelistStore

internal class RemoveLocalHashAction(
    private val localHashStore: LocalHashStore,
    private val eventLogStore: EventLogStore,
    private val whitelistStore: WhitelistStore,
    private val state: MutableState<AppUiState>,
) : (String) -> Unit {
    /**
     * The hash is passed on unchanged, as the last argument.
     */
    override fun invoke(hash: String) {
        removeLocalHash(localHashStore, eventLogStore, whitelistStore, state, hash)
    }
}
