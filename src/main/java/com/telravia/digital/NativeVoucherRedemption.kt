/*
 * Serializable voucher redemption outcome; the message and access end are nullable.
 */
package com.telravia.digital

import java.io.Serializable

data class NativeVoucherRedemption(
    val success: Boolean,
    val message: String?,
    val accessUntilEpochMillis: Long?
) : Serializable
