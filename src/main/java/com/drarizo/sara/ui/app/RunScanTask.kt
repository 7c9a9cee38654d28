/*
 * Starts a full security scan and returns the resulting snapshot to the caller.
 */
package com.drarizo.sara.ui.app

import com.drarizo.sara.security.SecurityOrchestrator
import com.drarizo.sara.security.model.SecuritySnapshot

suspend fun runScanTask(orchestrator: SecurityOrchestrator): SecuritySnapshot = orchestrator.runFullScan()
