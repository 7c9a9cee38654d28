package com.drarizo.sara.ui.app

import com.drarizo.sara.security.SecurityOrchestrator
import com.drarizo.sara.security.model.QuarantinedFile
import com.drarizo.sara.security.model.RiskyFile

/**
 * Returns the QuarantinedFile that the orchestrator produces for this risky file, or null when
 * the file could not be read or copied.
 */
internal suspend fun quarantineRiskyFile(
    orchestrator: SecurityOrchestrator,
    file: RiskyFile,
): QuarantinedFile? = orchestrator.quarantine(file)
