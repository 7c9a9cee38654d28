/*
 * Test helper that registers a fake installed package with the shadow package manager and returns
 * the PackageInfo it built.
 */
package com.drarizo.sara

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/**
 * Puts a package on Robolectric's package manager, as an installed app would be. installer null
 * leaves the install source unknown.
 */
fun installTestPackage(
    packageName: String,
    label: String,
    permissions: List<String> = emptyList(),
    installer: String? = null,
    flags: Int = 0,
): PackageInfo {
    val packageManager = ApplicationProvider.getApplicationContext<android.content.Context>().packageManager
    val info = PackageInfo().apply {
        this.packageName = packageName
        requestedPermissions = permissions.toTypedArray()
        // A fixed install time keeps results independent of the clock.
        firstInstallTime = 1_700_000_000_000L
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            this.flags = flags
        }
    }
    shadowOf(packageManager).installPackage(info)
    // The installer is set as both the initiating and the installing package. Without it, the
    // package has no install source.
    if (installer != null) shadowOf(packageManager).setInstallSourceInfo(packageName, installer, installer)
    return info
}
