/*
 * Runs the current developer shell input through diagnostics and returns the text the diagnostics
 * produce.
 */
package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableState

import com.drarizo.sara.security.core.DeveloperDiagnostics

/**
 * The Compose state is read once before the call, so later edits do not change a command already
 * sent.
 */
suspend fun runDeveloperShellTask(diagnostics: DeveloperDiagnostics, developerShellInput: MutableState<String>): String = diagnostics.runShell(developerShellInput.value)
