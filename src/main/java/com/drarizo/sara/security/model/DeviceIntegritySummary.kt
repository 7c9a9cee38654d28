/*
 * Immutable holder of three boolean flags about device integrity settings.
 */
package com.drarizo.sara.security.model

data class DeviceIntegritySummary(
    val developerOptionsEnabled: Boolean,
    val adbEnabled: Boolean,
    val deviceSecure: Boolean
)
