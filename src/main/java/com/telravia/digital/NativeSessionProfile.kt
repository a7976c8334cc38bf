/*
 * Serializable snapshot of a signed-in session, holding the subject's identity and type, an
 * optional grade and epoch-millisecond timestamps.
 */
package com.telravia.digital

import java.io.Serializable

/**
 * Authenticated session profile — represents the current signed-in learner or admin.
 */
data class NativeSessionProfile(
    val sessionId: String,
    val subjectId: String,
    val displayName: String,
    val subjectType: NativeSubjectType,
    val grade: Int?,
    val createdAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
    val lastSeenAtEpochMillis: Long?
) : Serializable {
    /**
     * Computed from subjectType on each read, so ADMIN yields false.
     */
    val isLearner: Boolean get() = subjectType == NativeSubjectType.LEARNER
}
