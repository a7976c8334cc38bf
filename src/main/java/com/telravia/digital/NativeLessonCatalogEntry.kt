/*
 * Immutable catalog row for one lesson: free and accessible flags, sort position and asset count,
 * serializable through java.io.
 */
package com.telravia.digital

import java.io.Serializable

data class NativeLessonCatalogEntry(
    val id: Int,
    val title: String,
    val subject: String,
    val grade: Int,
    val isFree: Boolean,
    val isAccessible: Boolean,
    val sortOrder: Int,
    val assetCount: Int
) : Serializable
