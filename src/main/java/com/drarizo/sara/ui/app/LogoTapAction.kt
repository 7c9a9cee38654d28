/*
 * Wraps the developer tap counter, the prompt-visibility flag and the UI state into a no-argument
 * callback that hands them to onLogoTap.
 */
package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class LogoTapAction(
    private val developerTapCount: MutableIntState,
    private val developerPromptVisible: MutableState<Boolean>,
    private val state: MutableState<AppUiState>
) : () -> Unit {
    override fun invoke() = onLogoTap(developerTapCount, developerPromptVisible, state)
}
