/*
 * Value object holding separate allowed and blocked flags, with an optional reason that defaults
 * to null.
 */
package com.tv365.xvt.app

data class AccessResult(
    val allowed: Boolean,
    val blocked: Boolean,
    val blockReason: String? = null,
)
