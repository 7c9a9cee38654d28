/*
 * Restores a quarantined file by its stored path through the orchestrator and returns its Boolean
 * result unchanged.
 */
package com.drarizo.sara.ui.app

import com.drarizo.sara.security.SecurityOrchestrator

suspend fun restoreQuarantineTask(orchestrator: SecurityOrchestrator, storedPath: String): Boolean = orchestrator.restoreQuarantinedFile(storedPath)
