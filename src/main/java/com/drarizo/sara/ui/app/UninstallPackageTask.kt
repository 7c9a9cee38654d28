/*
 * Asks the orchestrator to uninstall the named package and returns its Boolean result.
 */
package com.drarizo.sara.ui.app

import com.drarizo.sara.security.SecurityOrchestrator

suspend fun uninstallPackageTask(orchestrator: SecurityOrchestrator, packageName: String): Boolean = orchestrator.uninstallRiskApp(packageName)
