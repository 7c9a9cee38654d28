/*
 * Ties the URL risk analyzer to the shared UI state in a no-argument callback that calls scanUrl
 * with both.
 */
package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableState
import com.drarizo.sara.security.core.UrlRiskAnalyzer

internal class ScanUrlAction(
    private val urlRiskAnalyzer: UrlRiskAnalyzer,
    private val state: MutableState<AppUiState>
) : () -> Unit {
    override fun invoke() = scanUrl(urlRiskAnalyzer, state)
}
