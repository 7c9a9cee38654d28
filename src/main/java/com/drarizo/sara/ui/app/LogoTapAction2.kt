/*
 * Gives the same onLogoTap forwarding as a no-argument callback, passing on the developer tap
 * counter, prompt-visibility flag and UI state it holds.
 */
package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class LogoTapAction2(
    private val developerTapCount: MutableIntState,
    private val developerPromptVisible: MutableState<Boolean>,
    private val state: MutableState<AppUiState>
) : () -> Unit {
    override fun invoke() = onLogoTap(developerTapCount, developerPromptVisible, state)
}
