package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Wraps onLogoTap as a plain () -> Unit so the tap counter and prompt flag live outside the
 * callback.
 */
private class LogoTapAction(
    private val developerTapCount: MutableIntState,
    private val developerPromptVisible: MutableState<Boolean>,
    private val state: MutableState<AppUiState>,
) : () -> Unit {
    override fun invoke() {
        onLogoTap(
            developerTapCount = developerTapCount,
            developerPromptVisible = developerPromptVisible,
            state = state,
        )
    }
}
