/*
 * Value record pairing a file's original path with its stored path, plus a reason and a timestamp,
 * all kept as non-null strings.
 */
package com.drarizo.sara.security.model

data class QuarantinedFile(
    val originalPath: String,
    val storedPath: String,
    val reason: String,
    val quarantinedAt: String
)
