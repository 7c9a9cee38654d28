/*
 * Three risk levels whose declaration order sets their ordinals: Low is 0, Medium is 1 and High is
 * 2.
 */
package com.drarizo.sara.security.model

enum class RiskLevel {
    Low,
    Medium,
    High
}
