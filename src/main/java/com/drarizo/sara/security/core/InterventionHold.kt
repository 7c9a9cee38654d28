/*
 * Holds one app's package name, display name, summary and admin-hardened flag.
 */
package com.drarizo.sara.security.core

data class InterventionHold(
    val packageName: String,
    val appName: String,
    val summary: String,
    val adminHardened: Boolean,
)
