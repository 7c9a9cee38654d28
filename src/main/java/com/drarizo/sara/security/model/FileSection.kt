/*
 * Immutable per-section scan counts with a list of highlight strings.
 */
package com.drarizo.sara.security.model

data class FileSection(
    val title: String,
    val scannedFiles: Int,
    val suspiciousFiles: Int,
    val highlights: List<String>
)
