/*
 * Immutable record of one lesson step: its content, image and audio URLs, correct answer and
 * answer options, serializable through java.io.
 */
package com.telravia.digital

import java.io.Serializable

data class NativeLessonActivity(
    val stepNumber: Int,
    val type: String,
    val content: String,
    val backgroundImageUrl: String,
    val audioUrl: String,
    val correctAnswer: String,
    val options: List<String>
) : Serializable
