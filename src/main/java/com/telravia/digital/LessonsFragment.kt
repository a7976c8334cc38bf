/*
 * Shows the signed-in learner's lessons, with completion counts, access status and per-lesson
 * offline asset downloads. onViewCreated binds the views and calls loadLessons. That method
 * fetches lessons, progress and catalog on the IO dispatcher, saves them as a local snapshot, and
 * falls back to that snapshot when fetching fails. The result is kept in latestState and drawn by
 * renderLessons. A row's download button calls startLessonDownload, which records the job in
 * downloadJobs and its progress in activeDownloads. It then redraws both the queue list and the
 * rows from latestState on every progress report.
 */
package com.telravia.digital

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LessonsFragment : Fragment(R.layout.fragment_lessons) {
    private lateinit var summaryText: TextView
    private lateinit var accessText: TextView
    private lateinit var downloadsSummaryText: TextView
    private lateinit var downloadsQueueTitleText: TextView
    private lateinit var downloadsQueueList: LinearLayout
    private lateinit var emptyText: TextView
    private lateinit var lessonsContainer: LinearLayout

    /**
     * Last successfully loaded state, used to redraw the rows whenever download progress changes;
     * reset to null when loading fails, so download updates then only redraw the queue list.
     */
    private var latestState: LessonsState? = null
    /**
     * Insertion-ordered, so the queue list shows downloads in the order they were first started;
     * re-putting an existing id replaces the value but keeps its position. Entries are removed on
     * success or cancellation and replaced by a FAILED entry on failure.
     */
    private val activeDownloads = linkedMapOf<Int, DownloadUiState>()
    /**
     * At most one job per lesson id; startLessonDownload checks it to ignore repeated taps while a
     * download is running.
     */
    private val downloadJobs = mutableMapOf<Int, Job>()

    /**
     * Throws if the fragment is detached or its activity does not implement NativeHost.
     */
    private val host: NativeHost
        get() = requireActivity() as NativeHost

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        summaryText = view.findViewById(R.id.lessonsSummaryText)
        accessText = view.findViewById(R.id.lessonsAccessText)
        downloadsSummaryText = view.findViewById(R.id.lessonsDownloadsSummaryText)
        downloadsQueueTitleText = view.findViewById(R.id.lessonsQueueTitleText)
        downloadsQueueList = view.findViewById(R.id.lessonsQueueList)
        emptyText = view.findViewById(R.id.lessonsEmptyText)
        lessonsContainer = view.findViewById(R.id.lessonsListContainer)
        loadLessons()
    }

    override fun onDestroyView() {
        // Cancels every running download with the view and empties the map, so a recreated view
        // starts with no job registered.
        downloadJobs.values.forEach { it.cancel() }
        downloadJobs.clear()
        super.onDestroyView()
    }

    private fun loadLessons() {
        // Without a session nothing is fetched and the host is told the user is logged out.
        val session = host.sessionStore.currentSessionSnapshot() ?: run {
            host.onLoggedOut()
            return
        }
        // Placeholder texts and emptied lists are shown until the coroutine below finishes.
        summaryText.text = getString(R.string.native_home_loading)
        accessText.text = getString(R.string.native_home_syncing)
        downloadsSummaryText.text = getString(R.string.native_lessons_downloads_loading)
        downloadsQueueTitleText.text = getString(R.string.native_lessons_queue_idle)
        downloadsQueueList.removeAllViews()
        lessonsContainer.removeAllViews()
        emptyText.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // A missing grade defaults to 1, and the same value is used for the lessons,
                    // the catalog and the cache key.
                    val lessons = host.apiClient.getLessons(session.grade ?: 1)
                    val progress = host.apiClient.getProgress(session.subjectId)
                    val catalog = host.apiClient.getLessonCatalog(session.grade ?: 1)
                    // Reached only after all three requests succeed; if any of them throws,
                    // nothing is saved and recoverCatching takes over.
                    host.localContentCache.saveLessonSnapshot(
                        subjectId = session.subjectId,
                        grade = session.grade ?: 1,
                        lessons = lessons,
                        progress = progress,
                        catalog = catalog,
                    )
                    LessonsState(
                        lessons = lessons,
                        progress = progress,
                        catalog = catalog,
                        isCached = false,
                    )
                }
            }.recoverCatching { offlineError ->
                // Fall back to the cached snapshot; without one the original error is rethrown.
                withContext(Dispatchers.IO) {
                    // The snapshot is looked up by subject id and grade, so a different grade
                    // never picks up another grade's cache.
                    val snapshot = host.localContentCache.loadLessonSnapshot(session.subjectId, session.grade ?: 1)
                        ?: throw offlineError
                    LessonsState(
                        lessons = snapshot.lessons,
                        progress = snapshot.progress,
                        catalog = snapshot.catalog,
                        isCached = true,
                    )
                }
            }.onSuccess { state ->
                latestState = state
                // Fresh and cached data share the same renderer; isCached only changes the wording
                // and hides the download buttons.
                renderLessons(state)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                latestState = null
                emptyText.visibility = View.VISIBLE
                // Shows the exception message from the network call or from the cache lookup, or a
                // generic error text when the message is null.
                emptyText.text = error.message ?: getString(R.string.native_generic_error)
                accessText.text = getString(R.string.native_generic_error)
                downloadsSummaryText.text = getString(R.string.native_lessons_sync_failed)
                // Queue rows are still drawn, so downloads started earlier stay visible even when
                // no lessons could be loaded.
                renderQueueList()
            }
        }
    }

    private fun startLessonDownload(lesson: NativeLesson) {
        // Only a job that is still active blocks a new start; a finished or cancelled job lets the
        // same lesson be downloaded again.
        if (downloadJobs[lesson.id]?.isActive == true) return
        // With no asset URLs there is nothing to download: a message is shown and no queue entry
        // is created.
        val assetUrls = host.assetSyncManager.lessonAssetUrls(lesson)
        if (assetUrls.isEmpty()) {
            host.showNativeMessage(getString(R.string.native_lessons_no_assets_for_lesson))
            return
        }

        // Starts as QUEUED with 0 of assetUrls.size done; redrawing the rows now disables this
        // lesson's download button.
        activeDownloads[lesson.id] = DownloadUiState(lesson.id, lesson.title, 0, assetUrls.size, DownloadState.QUEUED)
        renderQueueList()
        latestState?.let(::renderLessons)

        val job = viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // Progress reports are posted to the UI thread; if the activity is already
                    // gone, activity is null and the update is dropped. The third callback
                    // argument is ignored.
                    host.assetSyncManager.syncLessonAssets(lesson) { completed, total, _ ->
                        activity?.runOnUiThread {
                            // The posted runnable can run after the fragment is detached, when
                            // getString and the views are no longer usable.
                            if (!isAdded) return@runOnUiThread
                            activeDownloads[lesson.id] = DownloadUiState(
                                lessonId = lesson.id,
                                title = lesson.title,
                                completed = completed,
                                total = total,
                                state = DownloadState.DOWNLOADING,
                            )
                            renderQueueList()
                            latestState?.let(::renderLessons)
                        }
                    }
                }
            }.onSuccess {
                // With the entry removed, the row's state now comes from hasCachedLessonAssets
                // instead of the download counts.
                activeDownloads.remove(lesson.id)
                if (isAdded) {
                    host.showNativeMessage(getString(R.string.native_lesson_download_done, lesson.title))
                }
            }.onFailure { error ->
                // A download cancelled with the view is dropped from the queue, not shown as failed.
                if (error is CancellationException) {
                    activeDownloads.remove(lesson.id)
                    return@onFailure
                }
                activeDownloads[lesson.id] = DownloadUiState(
                    lessonId = lesson.id,
                    title = lesson.title,
                    completed = 0,
                    total = assetUrls.size,
                    state = DownloadState.FAILED,
                    detail = error.message ?: getString(R.string.native_generic_error),
                )
            }
            // Unregistered whether it succeeded or failed, so the guard at the top allows a later
            // start.
            downloadJobs.remove(lesson.id)
            if (isAdded) {
                renderQueueList()
                latestState?.let(::renderLessons)
            }
        }
        // Stored so that the duplicate guard and onDestroyView can find this job.
        downloadJobs[lesson.id] = job
    }

    private fun renderLessons(
        state: LessonsState,
    ) {
        val lessons = state.lessons
        val progress = state.progress
        val catalog = state.catalog
        // Ids of lessons marked completed; duplicate progress records for the same lesson collapse
        // in the set.
        val completed = progress.filter { it.completed }.map { it.lessonId }.toSet()
        // Only the listed lessons count, so progress from another grade is left out.
        val completedCount = lessons.count { it.id in completed }
        summaryText.text = if (state.isCached) {
            getString(R.string.native_lessons_summary_cached, completedCount, lessons.size)
        } else {
            getString(R.string.native_lessons_summary, completedCount, lessons.size)
        }
        // Without paid access the text reports how many lessons are free out of the total, for
        // example 3 of 12.
        accessText.text = if (catalog.hasPaidAccess) {
            getString(if (state.isCached) R.string.native_access_active_cached else R.string.native_access_active)
        } else {
            getString(
                if (state.isCached) R.string.native_lessons_locked_invite_cached else R.string.native_lessons_locked_invite,
                catalog.freeLessonCount,
                lessons.size,
            )
        }
        downloadsSummaryText.text = if (state.isCached) {
            getString(R.string.native_lessons_downloads_cached)
        } else {
            getString(R.string.native_lessons_downloads_ready)
        }
        renderQueueList()
        lessonsContainer.removeAllViews()
        emptyText.visibility = if (lessons.isEmpty()) View.VISIBLE else View.GONE
        if (lessons.isEmpty()) {
            emptyText.text = getString(R.string.native_no_lessons)
            return
        }
        val inflater = LayoutInflater.from(requireContext())
        lessons.forEach { lesson ->
            val row = inflater.inflate(R.layout.native_lesson_download_row, lessonsContainer, false)
            val title = row.findViewById<TextView>(R.id.lessonRowTitleText)
            val meta = row.findViewById<TextView>(R.id.lessonRowMetaText)
            val status = row.findViewById<TextView>(R.id.lessonRowStateText)
            val primary = row.findViewById<Button>(R.id.lessonRowPrimaryButton)
            val download = row.findViewById<ImageButton>(R.id.lessonRowDownloadButton)
            val progressBar = row.findViewById<ProgressBar>(R.id.lessonRowDownloadProgress)
            // Access comes from the catalog entry with the same id; a lesson missing from the
            // catalog falls back to its own isFree flag.
            val accessInfo = catalog.lessons.firstOrNull { it.id == lesson.id }
            val hasAccess = accessInfo?.isAccessible ?: lesson.isFree
            val isCompleted = completed.contains(lesson.id)
            val hasOfflineAssets = host.assetSyncManager.hasCachedLessonAssets(lesson)
            val downloadState = activeDownloads[lesson.id]
            title.text = lesson.title
            meta.text = getString(
                R.string.native_lesson_row_meta,
                displaySubject(lesson.subject),
                lesson.activities.size,
            )
            // The first match wins. Any tracked download entry, whatever its state, shows its
            // counts, then come downloaded, completed, open and locked. For example, a completed
            // lesson with cached assets reads as downloaded.
            status.text = when {
                downloadState != null -> getString(R.string.native_lesson_download_in_progress, downloadState.completed, downloadState.total)
                hasOfflineAssets -> getString(R.string.native_lesson_downloaded)
                isCompleted -> getString(R.string.native_lesson_completed)
                hasAccess -> getString(R.string.native_lesson_open)
                else -> getString(R.string.native_lesson_locked)
            }
            // Locked lessons offer unlocking, and completed ones offer a repeat; tapping a locked
            // one opens the unlock dialog instead of the player.
            primary.text = when {
                !hasAccess -> getString(R.string.native_lesson_unlock_button)
                isCompleted -> getString(R.string.native_lesson_repeat_button)
                else -> getString(R.string.native_lesson_open_button)
            }
            primary.setOnClickListener {
                if (hasAccess) {
                    host.openLessonPlayer(lesson)
                } else {
                    showUnlockDialog(lesson.title)
                }
            }

            // Downloads are offered only for accessible lessons and only when the data is fresh
            // rather than from the cache.
            download.visibility = if (hasAccess && !state.isCached) View.VISIBLE else View.GONE
            progressBar.visibility = if (downloadState != null) View.VISIBLE else View.GONE
            // With no tracked download the bar is hidden, and max falls back to 1 rather than 0.
            progressBar.max = downloadState?.total ?: 1
            progressBar.progress = downloadState?.completed ?: 0
            // Disabled while this lesson has a queue entry that has not failed, or once its assets are
            // cached.
            download.isEnabled = (downloadState == null || downloadState.state == DownloadState.FAILED) && !hasOfflineAssets
            download.setImageResource(
                when {
                    // A check icon marks cached assets, a download icon marks a tracked download,
                    // and the default icon marks the idle state.
                    hasOfflineAssets -> android.R.drawable.checkbox_on_background
                    downloadState != null -> android.R.drawable.stat_sys_download
                    else -> android.R.drawable.stat_sys_download_done
                },
            )
            download.setOnClickListener {
                startLessonDownload(lesson)
            }
            lessonsContainer.addView(row)
        }
    }

    private fun renderQueueList() {
        // Called from coroutine callbacks that can finish after the fragment is detached, when
        // requireContext would throw.
        if (!isAdded) return
        downloadsQueueList.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        // Copied to a list so the rows follow the map's insertion order.
        val activeItems = activeDownloads.values.toList()
        downloadsQueueTitleText.text = if (activeItems.isEmpty()) {
            getString(R.string.native_lessons_queue_idle)
        } else {
            getString(R.string.native_lessons_queue_active, activeItems.size)
        }
        // An empty queue shows a single placeholder row with its progress bar hidden.
        if (activeItems.isEmpty()) {
            val row = inflater.inflate(R.layout.native_download_queue_row, downloadsQueueList, false)
            row.findViewById<TextView>(R.id.downloadQueueTitleText).text = getString(R.string.native_lessons_queue_empty_title)
            row.findViewById<TextView>(R.id.downloadQueueMetaText).text = getString(R.string.native_lessons_queue_empty_body)
            row.findViewById<View>(R.id.downloadQueueProgressBar).visibility = View.GONE
            downloadsQueueList.addView(row)
            return
        }
        activeItems.forEach { item ->
            val row = inflater.inflate(R.layout.native_download_queue_row, downloadsQueueList, false)
            row.findViewById<TextView>(R.id.downloadQueueTitleText).text = item.title
            row.findViewById<TextView>(R.id.downloadQueueMetaText).text = when (item.state) {
                DownloadState.QUEUED -> getString(R.string.native_lessons_queue_waiting)
                DownloadState.DOWNLOADING -> getString(R.string.native_lessons_queue_progress, item.completed, item.total)
                DownloadState.FAILED -> item.detail ?: getString(R.string.native_lessons_queue_failed)
            }
            val progress = row.findViewById<ProgressBar>(R.id.downloadQueueProgressBar)
            // Failed items keep their row with the error text but hide the progress bar.
            progress.visibility = if (item.state == DownloadState.FAILED) View.GONE else View.VISIBLE
            progress.max = item.total
            progress.progress = item.completed
            downloadsQueueList.addView(row)
        }
    }

    /**
     * Voucher opens settings and buy opens payment support; cancel only dismisses the dialog.
     */
    private fun showUnlockDialog(lessonTitle: String) {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.native_unlock_dialog_title, lessonTitle))
            .setMessage(getString(R.string.native_unlock_dialog_body))
            .setPositiveButton(R.string.native_unlock_dialog_voucher) { _, _ ->
                host.showSettings()
            }
            .setNeutralButton(R.string.native_unlock_dialog_buy) { _, _ ->
                host.openPaymentSupport()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * A case-insensitive "math" becomes "Mathematics". Other non-empty values get their first
     * character uppercased with Locale.ROOT, so "science" becomes "Science". An empty string is
     * returned unchanged.
     */
    private fun displaySubject(subject: String): String {
        return when {
            subject.equals("math", true) -> "Mathematics"
            subject.isNotEmpty() -> subject.replaceFirstChar { it.uppercase(Locale.ROOT) }
            else -> subject
        }
    }

    /**
     * Per-lesson queue entry; completed and total are asset counts, and detail is set only for
     * FAILED.
     */
    private data class DownloadUiState(
        val lessonId: Int,
        val title: String,
        val completed: Int,
        val total: Int,
        val state: DownloadState,
        val detail: String? = null,
    )

    /**
     * One loaded result; isCached is true only when it came from the local snapshot after fetching
     * failed.
     */
    private data class LessonsState(
        val lessons: List<NativeLesson>,
        val progress: List<NativeLessonProgress>,
        val catalog: NativeLessonCatalog,
        val isCached: Boolean,
    )

    /**
     * There is no finished state because a successful download's entry is removed from
     * activeDownloads.
     */
    private enum class DownloadState {
        QUEUED,
        DOWNLOADING,
        FAILED,
    }
}
