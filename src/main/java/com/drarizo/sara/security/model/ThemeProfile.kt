/*
 * Enumerates theme choices, each paired with a fixed title string.
 */
package com.drarizo.sara.security.model

enum class ThemeProfile(val title: String) {
    Corporate("Kurumsal"),
    Aurora("Aurora"),
    Emerald("Zümrüt"),
    Graphite("Grafit"),
}
