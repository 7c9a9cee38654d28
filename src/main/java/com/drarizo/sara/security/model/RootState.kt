/*
 * Pairs a likely-rooted verdict with a list of indicator strings; data class equality compares the
 * list's contents in order.
 */
package com.drarizo.sara.security.model

data class RootState(
    val isLikelyRooted: Boolean,
    val indicators: List<String>
)
