/*
 * Value record for one flagged file, giving its path, name, section and reason as required
 * strings.
 */
package com.drarizo.sara.security.model

data class RiskyFile(
    val path: String,
    val name: String,
    val section: String,
    val reason: String
)
