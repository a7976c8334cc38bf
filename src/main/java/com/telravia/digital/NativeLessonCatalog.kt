/*
 * Immutable lesson listing for one grade, with paid-access flag, lesson and asset counts, asset
 * URLs and entries, all serializable through java.io.
 */
package com.telravia.digital

import java.io.Serializable

data class NativeLessonCatalog(
    val grade: Int,
    val hasPaidAccess: Boolean,
    val freeLessonCount: Int,
    val accessibleLessonCount: Int,
    val assetCount: Int,
    val assetUrls: List<String>,
    val lessons: List<NativeLessonCatalogEntry>
) : Serializable
