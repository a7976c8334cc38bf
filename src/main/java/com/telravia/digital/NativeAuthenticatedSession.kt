/*
 * Signed-in session with token, subject identity, optional grade and an expiry in epoch
 * milliseconds; Java-serializable.
 */
package com.telravia.digital

import java.io.Serializable

data class NativeAuthenticatedSession(
    val sessionId: String,
    val accessToken: String,
    val subjectId: String,
    val displayName: String,
    val subjectType: NativeSubjectType,
    val grade: Int?,
    val expiresAtEpochMillis: Long,
) : Serializable
