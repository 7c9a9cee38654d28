/*
 * Immutable value record for one threat signal; packageName and suspiciousValue may be null, and
 * createdAt is a plain String rather than a time type.
 */
package com.drarizo.sara.security.model

data class LocalThreatSignal(
    val source: String,
    val packageName: String?,
    val suspiciousValue: String?,
    val summary: String,
    val createdAt: String
)
