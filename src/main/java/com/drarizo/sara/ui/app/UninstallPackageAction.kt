/*
 * Bridges a package-name callback to uninstallPackage, supplying an Android Context along with the
 * coroutine scope, UI state, orchestrator and the whitelist, local hash and event log stores.
 */
package com.drarizo.sara.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drarizo.sara.security.SecurityOrchestrator
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.WhitelistStore
import kotlinx.coroutines.CoroutineScope

internal class UninstallPackageAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val state: MutableState<AppUiState>,
    private val orchestrator: SecurityOrchestrator,
    private val whitelistStore: WhitelistStore,
    private val localHashStore: LocalHashStore,
    private val eventLogStore: EventLogStore
) : (String) -> Unit {
    /**
     * The Context is held for the lifetime of this object and passed on each call; only the
     * package name changes from one invocation to the next.
     */
    override fun invoke(packageName: String) {
        uninstallPackage(
            scope = scope,
            context = context,
            state = state,
            orchestrator = orchestrator,
            whitelistStore = whitelistStore,
            localHashStore = localHashStore,
            eventLogStore = eventLogStore,
            packageName = packageName
        )
    }
}
