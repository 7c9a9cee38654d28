/*
 * Asks the orchestrator for root access and returns the resulting RootAccessState unchanged.
 */
package com.drarizo.sara.ui.app

import com.drarizo.sara.security.SecurityOrchestrator
import com.drarizo.sara.security.model.RootAccessState

internal suspend fun requestRootAccessState(
    orchestrator: SecurityOrchestrator,
): RootAccessState = orchestrator.requestRootAccess()
