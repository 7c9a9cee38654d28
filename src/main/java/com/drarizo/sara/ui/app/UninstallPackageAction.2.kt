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
    private val eventLogStore: EventLogStore,
) : (String) -> Unit {
    /**
     * The package name is the only per-call input and goes last. Everything else comes from the
     * constructor, so one instance serves every package.
     */
    override fun invoke(packageName: String) {
        uninstallPackage(
            scope,
            context,
            state,
            orchestrator,
            whitelistStore,
            localHashStore,
            eventLogStore,
            packageName,
        )
    }
}
