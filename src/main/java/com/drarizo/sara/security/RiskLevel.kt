/*
 * Three risk grades, and Kotlin compares enum values by declaration order, so Low is lowest and
 * High highest.
 */
package com.drarizo.sara.security

enum class RiskLevel {
    Low,
    Medium,
    High,
}
