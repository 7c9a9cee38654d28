/*
 * Lists the diagnostics reports, each with a display title, that DeveloperDiagnostics.runPreset
 * handles.
 */
package com.drarizo.sara.security.core

enum class DeveloperPreset(val title: String) {
    SystemSummary("Cihaz Ozeti"),
    AdbStatus("ADB Durumu"),
    PackageWatch("Kurulum Nobetcisi"),
    RootProbe("Kok Erisim"),
    SecuritySurface("Guvenlik Yuzeyi")
}
