/*
 * Binds a permission launcher so that each invocation runs requestCallPermission. Results reach
 * the launcher's registered callback, not this class.
 */
package com.drarizo.sara.ui.app

import androidx.activity.compose.ManagedActivityResultLauncher

internal class RequestCallPermissionAction(
    private val devicePermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : () -> Unit {
    override fun invoke() {
        requestCallPermission(devicePermissionsLauncher)
    }
}
