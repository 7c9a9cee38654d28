/*
 * Pairs a likely-rooted flag with the indicator strings behind it.
 */
package com.drarizo.sara.security

data class RootState(
    val isLikelyRooted: Boolean,
    val indicators: List<String>,
)
