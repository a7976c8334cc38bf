/*
 * Builds the home screen: a greeting, a progress summary, the access status and a button that
 * continues the next lesson. When the view is created, it binds the views and wires the lessons
 * and progress buttons to the hosting activity, which must implement NativeHost. loadHomeState
 * checks the session and shows a loading state. On the IO dispatcher it then fetches lessons,
 * progress and the catalog and saves them as a snapshot, falling back to the saved snapshot if any
 * of that fails. The resulting HomeState fills the texts and the continue button; if there is no
 * cached fallback either, the error is shown and the button is hidden.
 */
package com.telravia.digital

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment(R.layout.fragment_home) {

    /**
     * isCached is true only when the data came from the local snapshot after the network path
     * failed, and it selects the cached string variants; as a data class it can be destructured in
     * declaration order below.
     */
    private data class HomeState(
        val lessons: List<NativeLesson>,
        val progress: List<NativeLessonProgress>,
        val catalog: NativeLessonCatalog,
        val isCached: Boolean,
    )

    private lateinit var welcomeTitleText: TextView
    private lateinit var welcomeBodyText: TextView
    private lateinit var accessStatusText: TextView
    private lateinit var continueLessonButton: Button
    private lateinit var lessonsButton: Button
    private lateinit var progressButton: Button
    private lateinit var refreshButton: Button

    /**
     * Casts the activity on every call, so it throws if the fragment is detached or the activity
     * does not implement NativeHost.
     */
    private fun host(): NativeHost = requireActivity() as NativeHost

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        welcomeTitleText = view.findViewById(R.id.homeWelcomeTitleText)
        welcomeBodyText = view.findViewById(R.id.homeWelcomeBodyText)
        accessStatusText = view.findViewById(R.id.homeAccessStatusText)
        continueLessonButton = view.findViewById(R.id.homeContinueLessonButton)
        lessonsButton = view.findViewById(R.id.homeLessonsButton)
        progressButton = view.findViewById(R.id.homeProgressButton)
        refreshButton = view.findViewById(R.id.homeRefreshButton)

        lessonsButton.setOnClickListener { host().showLessons() }
        progressButton.setOnClickListener { host().showProgress() }
        // Refresh reruns the whole load, including the session check and the reset of the continue
        // button.
        refreshButton.setOnClickListener { loadHomeState() }

        loadHomeState()
    }

    private fun loadHomeState() {
        // With no session, control passes to the host's logout handling and none of the views
        // below are updated.
        val session = host().sessionStore.currentSessionSnapshot()
        if (session == null) {
            host().onLoggedOut()
            return
        }

        welcomeTitleText.text = getString(R.string.native_home_welcome, session.displayName)
        welcomeBodyText.text = getString(R.string.native_home_loading)
        accessStatusText.text = getString(R.string.native_home_syncing)
        // The button is disabled and its old listener cleared during loading so a click cannot
        // open a lesson from an earlier load; visibility is restored because a previous failure
        // sets it to GONE.
        continueLessonButton.isEnabled = false
        continueLessonButton.text = getString(R.string.native_home_loading_button)
        continueLessonButton.setOnClickListener(null)
        continueLessonButton.visibility = View.VISIBLE

        // Scoped to the view lifecycle, so the coroutine is cancelled when the view is destroyed
        // and never touches views that are gone.
        viewLifecycleOwner.lifecycleScope.launch {
            val result =
                runCatching {
                    // Fetch fresh data and store it as the offline snapshot.
                    withContext(Dispatchers.IO) {
                        // A missing grade defaults to 1 here and in every later use, so the
                        // snapshot is saved and read under the same key.
                        val lessons =
                            host().apiClient.getLessons(session.grade ?: 1)
                        val progress =
                            host().apiClient.getProgress(session.subjectId)
                        val catalog =
                            host().apiClient.getLessonCatalog(session.grade ?: 1)
                        // The save runs inside the same runCatching, so a failed cache write also
                        // sends control to the cached fallback.
                        host().localContentCache.saveLessonSnapshot(
                            subjectId = session.subjectId,
                            grade = session.grade ?: 1,
                            lessons = lessons,
                            progress = progress,
                            catalog = catalog,
                        )
                        HomeState(lessons = lessons, progress = progress, catalog = catalog, isCached = false)
                    }
                }.recoverCatching { error ->
                    // Fall back to the cached snapshot; without one the original error is kept.
                    withContext(Dispatchers.IO) {
                        // If the cache read itself throws, that exception replaces the original
                        // one in the failure result.
                        val cached =
                            host().localContentCache.loadLessonSnapshot(
                                subjectId = session.subjectId,
                                grade = session.grade ?: 1,
                            ) ?: throw error
                        HomeState(
                            lessons = cached.lessons,
                            progress = cached.progress,
                            catalog = cached.catalog,
                            isCached = true,
                        )
                    }
                }

            result.onSuccess { (lessons, progress, catalog, isCached) ->
                val completedLessonIds = progress.filter { it.completed }.map { it.lessonId }.toSet()
                // First lesson the user can open at all.
                val nextLesson =
                    lessons.firstOrNull { lesson ->
                        lesson.id in completedLessonIds ||
                            catalog.hasPaidAccess ||
                            lesson.isFree
                    }
                // Prefer the first accessible lesson that is not yet completed.
                val continueLesson =
                    lessons.firstOrNull { lesson ->
                        lesson.id !in completedLessonIds && (catalog.hasPaidAccess || lesson.isFree)
                    } ?: nextLesson
                // Counts only the listed lessons, so progress from another grade is left out.
                val completedCount = lessons.count { it.id in completedLessonIds }

                welcomeBodyText.text =
                    if (isCached) {
                        getString(R.string.native_home_summary_cached, completedCount, lessons.size, session.grade ?: 1)
                    } else {
                        getString(R.string.native_home_summary, completedCount, lessons.size, session.grade ?: 1)
                    }
                accessStatusText.text =
                    if (catalog.hasPaidAccess) {
                        if (isCached) getString(R.string.native_access_active_cached) else getString(R.string.native_access_active)
                    } else {
                        if (isCached) {
                            getString(
                                R.string.native_access_free_with_count_cached,
                                catalog.freeLessonCount,
                                lessons.size,
                            )
                        } else {
                            getString(
                                R.string.native_access_free_with_count,
                                catalog.freeLessonCount,
                                lessons.size,
                            )
                        }
                    }
                // With lessons A (free, completed), B (paid) and C (free) and no paid access,
                // continueLesson is C. If C were also completed, it falls back to nextLesson,
                // which is A. It is null only when no lesson is completed, free or covered by paid
                // access, which leaves the button disabled.
                continueLessonButton.isEnabled = continueLesson != null
                continueLessonButton.text =
                    continueLesson?.title ?: getString(R.string.native_home_no_lessons)
                // The listener captures this load's continueLesson, so a later refresh must
                // replace it, which the reset above does.
                continueLessonButton.setOnClickListener {
                    continueLesson?.let { host().openLessonPlayer(it) }
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                welcomeBodyText.text = getString(R.string.native_home_offline_unavailable)
                // The exception's own message is shown when it has one.
                accessStatusText.text = error.message ?: getString(R.string.native_generic_error)
                continueLessonButton.isEnabled = false
                // The button is hidden rather than only disabled; the next load makes it visible
                // again.
                continueLessonButton.visibility = View.GONE
            }
        }
    }
}
