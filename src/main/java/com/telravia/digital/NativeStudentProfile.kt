/*
 * Serializable learner record with a required grade, an optional preferred language and a creation
 * time in epoch milliseconds.
 */
package com.telravia.digital

import java.io.Serializable

data class NativeStudentProfile(
    val id: String,
    val displayName: String,
    val grade: Int,
    val preferredLanguage: String?,
    val createdAtEpochMillis: Long
) : Serializable
