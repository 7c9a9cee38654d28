/*
 * Passes deletion of the quarantined file at the stored path to the orchestrator and returns its
 * Boolean result.
 */
package com.drarizo.sara.ui.app

import com.drarizo.sara.security.SecurityOrchestrator

internal suspend fun deleteQuarantinedFile(
    orchestrator: SecurityOrchestrator,
    storedPath: String,
): Boolean = orchestrator.deleteQuarantinedFile(storedPath)
