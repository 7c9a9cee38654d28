/*
 * Root status with availability and grant as separate flags, an optional source and a required
 * message.
 */
package com.drarizo.sara.security.model

data class RootAccessState(
    val available: Boolean,
    val granted: Boolean,
    val source: String?,
    val message: String
)
