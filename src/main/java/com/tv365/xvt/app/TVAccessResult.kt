/*
 * Carries the outcome of a TV access check as one immutable value.
 */
package com.tv365.xvt.app

/**
 * Only allowed, blocked and trialValid are required; the rest default to false, zero and null.
 */
data class TVAccessResult(
    val allowed: Boolean,
    val blocked: Boolean,
    val trialValid: Boolean,
    val premiumAllowed: Boolean = false,
    val trialDaysRemaining: Long = 0,
    val blockReason: String? = null
)
