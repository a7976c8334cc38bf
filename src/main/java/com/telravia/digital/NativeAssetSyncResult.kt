/*
 * Downloaded, reused and total asset counts from a sync; Java-serializable.
 */
package com.telravia.digital

import java.io.Serializable

data class NativeAssetSyncResult(
    val downloadedCount: Int,
    val reusedCount: Int,
    val totalCount: Int,
) : Serializable
