/*
 * Immutable counts of scanned and suspicious files, with a list of FileSection breakdowns.
 */
package com.drarizo.sara.security.model

data class FileScanSummary(
    val scannedFiles: Int,
    val suspiciousFiles: Int,
    val sections: List<FileSection>
)
