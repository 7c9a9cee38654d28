/*
 * Holds everything requestRootAccess needs: a coroutine scope, the security orchestrator, a
 * Context, the shared UI state, and the whitelist, local hash and event log stores. It passes all
 * of them on each time the object is invoked as a no-argument callback.
 */
package com.drarizo.sara.ui.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drarizo.sara.security.SecurityOrchestrator
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.WhitelistStore

import kotlinx.coroutines.CoroutineScope

/**
 * Nothing is cached between calls. Every invocation reuses the same instances captured here.
 */
internal class RequestRootAccessAction(
    private val scope: CoroutineScope,
    private val orchestrator: SecurityOrchestrator,
    private val context: Context,
    private val state: MutableState<AppUiState>,
    private val whitelistStore: WhitelistStore,
    private val localHashStore: LocalHashStore,
    private val eventLogStore: EventLogStore,
) : () -> Unit {
    /**
     * The arguments follow requestRootAccess's parameter order. Keep the two aligned when either
     * signature changes.
     */
    override fun invoke() {
        requestRootAccess(
            scope,
            orchestrator,
            context,
            state,
            whitelistStore,
            localHashStore,
            eventLogStore,
        )
    }
}
