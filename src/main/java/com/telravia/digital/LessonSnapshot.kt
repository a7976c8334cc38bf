package com.telravia.digital

import java.io.Serializable

data class LessonSnapshot(
    val lessons: List<NativeLesson>,
    val progress: List<NativeLessonProgress>,
    val catalog: NativeLessonCatalog,
    val cachedAtEpochMillis: Long
) : Serializable
