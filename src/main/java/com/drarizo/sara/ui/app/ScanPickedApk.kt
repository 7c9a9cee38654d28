/*
 * Scans a picked APK URI on the IO dispatcher, logs the verdict with a risk level derived from its
 * score, then writes the result, the refreshed logs and a status message into the UI state.
 */
package com.drarizo.sara.ui.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.FileScanner
import com.drarizo.sara.security.model.RiskLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun scanPickedApk(
    eventLogStore: EventLogStore,
    fileScanner: FileScanner,
    uri: Uri,
    state: MutableState<AppUiState>,
) {
    val result = withContext(Dispatchers.IO) {
        fileScanner.scanUri(uri)
    }
    eventLogStore.add(
        title = "APK ön tarama",
        detail = "${result.displayName} için ${result.verdict} sonucu üretildi.",
        level = when {
            // The branches are checked top-down, so a score of 80 gives High, 50 gives Medium and
            // 34 gives Low.
            result.riskScore >= 80 -> RiskLevel.High
            result.riskScore >= 35 -> RiskLevel.Medium
            else -> RiskLevel.Low
        },
    )
    val currentState = state.value
    // The logs are re-read after the add so the new entry appears, and copy keeps every other
    // state field.
    state.value = currentState.copy(
        apkScanResult = result,
        eventLogs = eventLogStore.list(),
        statusMessage = "APK ön tarama tamamlandı: ${result.verdict}",
    )
}
