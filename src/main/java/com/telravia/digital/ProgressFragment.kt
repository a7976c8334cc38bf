/*
 * Shows the signed-in learner's progress. It reads the stored session, fetches the lessons for the
 * learner's grade and the progress for their subject on the IO dispatcher, and then works out an
 * overall completion percentage and picks an encouragement message. It fills two row lists: one
 * with completed and total counts per subject, and one with recent attempts. Everything goes
 * through the hosting activity, which must implement NativeHost to supply the session store and
 * API client and to handle logout.
 */
package com.telravia.digital

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.ZoneId

class ProgressFragment : Fragment(R.layout.fragment_progress) {

    private lateinit var percentText: TextView
    private lateinit var encouragementText: TextView
    private lateinit var subjectsContainer: LinearLayout
    private lateinit var activityContainer: LinearLayout

    /**
     * Evaluated on every access; throws ClassCastException if the activity does not implement
     * NativeHost.
     */
    private val host get() = requireActivity() as NativeHost

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        percentText = view.findViewById(R.id.progressPercentText)
        encouragementText = view.findViewById(R.id.progressEncouragementText)
        subjectsContainer = view.findViewById(R.id.progressSubjectsContainer)
        activityContainer = view.findViewById(R.id.progressActivityContainer)
        loadProgress()
    }

    private fun loadProgress() {
        val session = host.sessionStore.currentSessionSnapshot()
        // Without a complete stored session there is nothing to load, so control passes to the
        // host's logout handling and no request is made.
        if (session == null) {
            host.onLoggedOut()
            return
        }

        // The view lifecycle scope cancels the fetch when the view is destroyed, so the callbacks
        // below never touch views that are gone.
        viewLifecycleOwner.lifecycleScope.launch {
            // Both calls run one after the other inside runCatching, so an exception from either
            // one skips all rendering and goes to onFailure.
            runCatching {
                withContext(Dispatchers.IO) {
                    // A session without a grade loads grade 1 lessons.
                    val lessons = host.apiClient.getLessons(session.grade ?: 1)
                    val progress = host.apiClient.getProgress(session.subjectId)
                    lessons to progress
                }
            }
                .onSuccess { (lessons, progress) ->
                    val completedIds = progress.filter { it.completed }.map { it.lessonId }.toSet()
                    // The percentage is truncated, not rounded: 3 completed of 8 lessons gives 300
                    // / 8 = 37.5, which becomes 37. An empty lesson list gives 0 and avoids
                    // dividing by zero.
                    val percent = if (lessons.isEmpty()) 0 else ((lessons.count { it.id in completedIds } * 100f) / lessons.size).toInt()
                    percentText.text = getString(R.string.native_progress_percent, percent)
                    // 75 and above is high, 40 to 74 is mid, and below 40 is low, so 37 shows the
                    // low message.
                    encouragementText.text = when {
                        percent >= 75 -> getString(R.string.native_progress_high)
                        percent >= 40 -> getString(R.string.native_progress_mid)
                        else -> getString(R.string.native_progress_low)
                    }
                    renderSubjects(lessons, completedIds)
                    renderActivity(progress)
                }
                .onFailure {
                    // On failure only the encouragement line changes; the percentage text and both
                    // lists stay as they were.
                    encouragementText.text = it.message ?: getString(R.string.native_generic_error)
                }
        }
    }

    /**
     * toSortedMap orders the rows by subject, and each row shows how many of that subject's
     * lessons appear in completedIds, out of its total.
     */
    private fun renderSubjects(lessons: List<NativeLesson>, completedIds: Set<Int>) {
        // Clearing first means a reload replaces the rows instead of appending duplicates.
        subjectsContainer.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        val bySubject = lessons.groupBy { it.subject }.toSortedMap()
        bySubject.forEach { (subject, subjectLessons) ->
            val view = inflater.inflate(R.layout.native_progress_row, subjectsContainer, false)
            view.findViewById<TextView>(R.id.progressRowTitleText).text = subject
            val completed = subjectLessons.count { it.id in completedIds }
            view.findViewById<TextView>(R.id.progressRowValueText).text = getString(
                R.string.native_progress_subject_value,
                completed,
                subjectLessons.size
            )
            subjectsContainer.addView(view)
        }
    }

    private fun renderActivity(progress: List<NativeLessonProgress>) {
        activityContainer.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        val zone = ZoneId.systemDefault()
        // Five most recent attempts first
        progress.sortedByDescending { it.lastAttemptAtEpochMillis }.take(5).forEach { item ->
            val view = inflater.inflate(R.layout.native_progress_row, activityContainer, false)
            view.findViewById<TextView>(R.id.progressRowTitleText).text =
                getString(R.string.native_progress_lesson_label, item.lessonId)
            // The attempt time is converted to a calendar date in the device's time zone, and the
            // time of day is dropped.
            val date = Instant.ofEpochMilli(item.lastAttemptAtEpochMillis).atZone(zone).toLocalDate()
            view.findViewById<TextView>(R.id.progressRowValueText).text = getString(
                R.string.native_progress_activity_value,
                item.scorePercent,
                date.toString()
            )
            activityContainer.addView(view)
        }
        // The recent-activity section is hidden entirely when there are no progress entries.
        activityContainer.visibility = if (progress.isEmpty()) View.GONE else View.VISIBLE
    }
}
