/*
 * Per-device license state: trial start and expiry times may be null, and a device starts
 * unblocked with no reason.
 */
package com.tv365.xvt.app

import com.google.firebase.Timestamp

data class DeviceLicense(
    val deviceId: String,
    val active: Boolean,
    val trialStartedAt: Timestamp?,
    val expiresAt: Timestamp?,
    val blocked: Boolean = false,
    val blockReason: String? = null,
)
