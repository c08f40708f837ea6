/*
 * Records one TV device's licence state as an immutable value.
 */
package com.tv365.xvt.app

import com.google.firebase.Timestamp

/**
 * Both timestamps and the block reason are nullable, and the trial value and unit at start default
 * to null.
 */
data class TVDeviceLicense(
    val deviceId: String,
    val active: Boolean,
    val blocked: Boolean,
    val trialStartedAt: Timestamp?,
    val expiresAt: Timestamp?,
    val blockReason: String?,
    val trialValueAtStart: Long? = null,
    val trialUnitAtStart: String? = null
)
