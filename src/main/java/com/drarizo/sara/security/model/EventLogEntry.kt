/*
 * Immutable log record that pairs title and detail text with a RiskLevel and a createdAt string.
 */
package com.drarizo.sara.security.model

data class EventLogEntry(
    val title: String,
    val detail: String,
    val level: RiskLevel,
    val createdAt: String
)
