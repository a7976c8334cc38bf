/*
 * Immutable per-student lesson result: completion flag, percent score and last-attempt time in
 * epoch milliseconds, serializable.
 */
package com.telravia.digital

import java.io.Serializable

data class NativeLessonProgress(
    val id: Int,
    val studentId: String,
    val lessonId: Int,
    val completed: Boolean,
    val scorePercent: Int,
    val lastAttemptAtEpochMillis: Long
) : Serializable
