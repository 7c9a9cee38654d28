/*
 * Lists the settings sections in a fixed declaration order, each carrying its Turkish display
 * title.
 */
package com.drarizo.sara.ui.app

enum class SettingsSection(
    val title: String,
) {
    Appearance("Görünüm"),
    Protection("Koruma"),
    Device("Cihaz"),
    System("Sistem"),
}
