/*
 * Runs one developer diagnostics preset in a suspending call and passes its text output straight
 * back.
 */
package com.drarizo.sara.ui.app

import com.drarizo.sara.security.core.DeveloperDiagnostics
import com.drarizo.sara.security.core.DeveloperPreset

suspend fun runDeveloperPresetTask(diagnostics: DeveloperDiagnostics, preset: DeveloperPreset): String = diagnostics.runPreset(preset)
