package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Holds the counter and flag as state holders, not values, so each tap sees earlier changes.
 */
internal class LogoTapAction(
    private val developerTapCount: MutableIntState,
    private val developerPromptVisible: MutableState<Boolean>,
    private val state: MutableState<AppUiState>,
) : () -> Unit {
    override fun invoke() {
        onLogoTap(developerTapCount, developerPromptVisible, state)
    }
}
