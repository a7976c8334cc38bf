package com.telravia.digital

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class AssetSyncManager(
    context: Context,
    private val baseUrlProvider: () -> String
) {
    private val assetsRoot = File(context.filesDir, "lesson-assets").apply { mkdirs() }

    fun syncAssets(
        assetUrls: List<String>,
        onProgress: (Int, Int, String) -> Unit
    ): NativeAssetSyncResult {
        val uniqueAssets = assetUrls
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()

        var downloaded = 0
        var cached = 0

        uniqueAssets.forEachIndexed { index, assetUrl ->
            val destination = localFileFor(assetUrl)
            if (destination.exists() && destination.length() > 0L) {
                cached++
            } else {
                downloadAsset(assetUrl, destination)
                downloaded++
            }
            onProgress(index + 1, uniqueAssets.size, assetUrl)
        }

        return NativeAssetSyncResult(
            downloadedCount = downloaded,
            reusedCount = cached,
            totalCount = uniqueAssets.size
        )
    }

    fun lessonAssetUrls(lesson: NativeLesson): List<String> {
        return lesson.activities
            .flatMap { activity -> listOf(activity.backgroundImageUrl, activity.audioUrl) }
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
    }

    fun hasCachedLessonAssets(lesson: NativeLesson): Boolean {
        val assetUrls = lessonAssetUrls(lesson)
        return assetUrls.isNotEmpty() && assetUrls.all { assetUrl ->
            val cachedFile = localFileFor(assetUrl)
            cachedFile.exists() && cachedFile.length() > 0L
        }
    }

    fun syncLessonAssets(
        lesson: NativeLesson,
        onProgress: (Int, Int, String) -> Unit
    ): NativeAssetSyncResult {
        return syncAssets(lessonAssetUrls(lesson), onProgress)
    }

    fun resolveAssetSource(assetUrl: String): String {
        if (assetUrl.isBlank()) return assetUrl

        val cachedFile = localFileFor(assetUrl)
        if (cachedFile.exists() && cachedFile.length() > 0L) {
            return cachedFile.absolutePath
        }

        return absoluteUrlFor(assetUrl)
    }

    private fun downloadAsset(assetUrl: String, destination: File) {
        destination.parentFile?.mkdirs()

        val connection = URL(absoluteUrlFor(assetUrl)).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 20000
        connection.instanceFollowRedirects = true

        try {
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                throw IOException("Asset download failed with HTTP $responseCode")
            }

            try {
                connection.inputStream.use { input ->
                    FileOutputStream(destination).use { output ->
                        input.copyTo(output)
                    }
                }
            } catch (error: IOException) {
                // A download cut off partway leaves no partial file to be taken for a cached asset.
                destination.delete()
                throw error
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun absoluteUrlFor(assetUrl: String): String {
        return if (assetUrl.startsWith("http://") || assetUrl.startsWith("https://")) {
            assetUrl
        } else {
            baseUrlProvider().trimEnd('/') + "/" + assetUrl.trimStart('/')
        }
    }

    // Maps an asset URL (query string dropped) to a path under the local assets directory.
    // Paths that would resolve outside that directory are rejected.
    private fun localFileFor(assetUrl: String): File {
        val relativePath = assetUrl
            .substringBefore('?')
            .trim()
            .trimStart('/')
            .ifBlank { "unknown-asset" }
        val file = File(assetsRoot, relativePath)
        val rootPath = assetsRoot.canonicalPath
        val filePath = file.canonicalPath
        if (filePath != rootPath && !filePath.startsWith(rootPath + File.separator)) {
            throw IOException("Asset path outside of assets directory: $assetUrl")
        }
        return file
    }
}
