/*
 * Serializable lesson record with subject, grade, pillar label, free flag, sort position and its
 * activities.
 */
package com.telravia.digital

import java.io.Serializable

data class NativeLesson(
    val id: Int,
    val title: String,
    val subject: String,
    val grade: Int,
    val hbcPillar: String,
    val isFree: Boolean,
    val sortOrder: Int,
    val activities: List<NativeLessonActivity>,
) : Serializable
