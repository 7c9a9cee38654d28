/*
 * Binds a permission launcher so that each invocation runs requestSmsPermission. Results reach the
 * launcher's registered callback, not this class.
 */
package com.drarizo.sara.ui.app

import androidx.activity.compose.ManagedActivityResultLauncher

internal class RequestSmsPermissionAction(
    private val devicePermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : () -> Unit {
    override fun invoke() {
        requestSmsPermission(devicePermissionsLauncher)
    }
}
