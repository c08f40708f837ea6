/*
 * Holds the access settings as one immutable value: premium and free switches per platform, an
 * optional mobile notice, and separate general and mobile trial settings.
 */
package com.tv365.xvt.app

/**
 * The notice fields default to off and empty text, so callers must pass only the access and trial
 * fields.
 */
data class PremiumConfig(
    val premiumMobile: Boolean,
    val premiumTV: Boolean,
    val freeAll: Boolean,
    val freeMobile: Boolean,
    val freeTV: Boolean,
    val notificationMobile: Boolean = false,
    val notificationMobileTitle: String = "",
    val notificationMobileMessage: String = "",
    val trialEnabled: Boolean,
    val trialDays: Long,
    val trialValue: Long,
    val trialUnit: String,
    val trialMobileEnabled: Boolean,
    val trialMobileDays: Long,
    val trialMobileValue: Long,
    val trialMobileUnit: String
)
