/*
 * Wraps a Context so callers can open developer settings through a no-argument callback.
 */
package com.drarizo.sara.ui.app

import android.content.Context

internal class OpenDeveloperSettingsAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openDeveloperSettings(context)
    }
}
