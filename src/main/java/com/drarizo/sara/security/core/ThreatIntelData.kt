/*
 * Holds one parsed threat-intel snapshot: feed metadata plus keyword, hash and extension lists.
 */
package com.drarizo.sara.security.core

data class ThreatIntelData(
    val version: String,
    val updatedAt: String,
    val riskyPackageKeywords: List<String>,
    val riskyHashes: List<String>,
    val riskyDomainKeywords: List<String>,
    val blockedExtensions: List<String>
)
