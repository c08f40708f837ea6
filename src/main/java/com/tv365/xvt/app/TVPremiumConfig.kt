/*
 * The TV access settings read from premium_config/system, as one immutable value: premium and free
 * switches, the TV notice, and the general and TV trial settings.
 */
package com.tv365.xvt.app

data class TVPremiumConfig(
    val premiumTV: Boolean,
    val freeAll: Boolean,
    val freePremiumTV: Boolean,
    val freeTV: Boolean,
    val notificationTV: Boolean,
    val notificationTVTitle: String,
    val notificationTVMessage: String,
    val trialEnabled: Boolean,
    val trialDays: Long,
    val trialTVEnabled: Boolean,
    val trialTVDays: Long,
    val trialTVValue: Long,
    val trialTVUnit: String
)
