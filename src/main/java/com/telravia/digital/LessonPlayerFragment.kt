/*
 * Plays one lesson step by step: the lesson arrives serialized in the fragment arguments,
 * renderStep draws the current activity, and advanceStep moves to the next one. Answer buttons
 * update the shared currentIndex, correctAnswers and answeredCurrentStep state that advanceStep
 * and finishLesson read. Images load on a coroutine from either a URL or a local file, and audio
 * goes through the host's asset resolver. When the index runs past the last activity, finishLesson
 * computes a percentage score, stores progress locally, reports it to the API and returns to the
 * lesson list.
 */
package com.telravia.digital

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URL

class LessonPlayerFragment : Fragment(R.layout.fragment_lesson_player) {
    private lateinit var lessonHeroImage: ImageView
    private lateinit var lessonImageProgressBar: ProgressBar
    private lateinit var lessonTitleText: TextView
    private lateinit var stepCounterText: TextView
    private lateinit var contentText: TextView
    private lateinit var feedbackText: TextView
    private lateinit var audioButton: Button
    private lateinit var nextButton: Button
    private lateinit var optionsContainer: LinearLayout

    private val audioController = AudioPlayerController()

    /**
     * Position in lesson.activities; renderStep treats any value at or past the size as the end of
     * the lesson.
     */
    private var currentIndex = 0
    private var lesson: NativeLesson? = null
    /**
     * Counts only first answers that match, because the option listener ignores later taps.
     */
    private var correctAnswers = 0
    private var answeredCurrentStep = false
    private var imageJob: Job? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        lessonHeroImage = view.findViewById(R.id.lessonHeroImage)
        lessonImageProgressBar = view.findViewById(R.id.lessonImageProgressBar)
        lessonTitleText = view.findViewById(R.id.lessonTitleText)
        stepCounterText = view.findViewById(R.id.lessonStepCounterText)
        contentText = view.findViewById(R.id.lessonContentText)
        feedbackText = view.findViewById(R.id.lessonFeedbackText)
        audioButton = view.findViewById(R.id.lessonAudioButton)
        nextButton = view.findViewById(R.id.lessonNextButton)
        optionsContainer = view.findViewById(R.id.lessonOptionsContainer)

        // If the argument is missing or of another type, lesson stays null and every render or
        // advance call returns without doing anything.
        lesson = arguments?.getSerializable(ARG_LESSON) as? NativeLesson
        nextButton.setOnClickListener { advanceStep() }
        // A recreated view goes on from the saved step and score.
        savedInstanceState?.let {
            currentIndex = it.getInt(STATE_INDEX)
            correctAnswers = it.getInt(STATE_CORRECT_ANSWERS)
        }
        renderStep()
        // A step answered before the view was recreated stays answered, so it is not scored twice.
        if (savedInstanceState?.getBoolean(STATE_ANSWERED) == true) {
            answeredCurrentStep = true
            nextButton.isEnabled = true
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_INDEX, currentIndex)
        outState.putInt(STATE_CORRECT_ANSWERS, correctAnswers)
        outState.putBoolean(STATE_ANSWERED, answeredCurrentStep)
    }

    override fun onDestroyView() {
        // Audio is released with the view, since the controller outlives no view but the fragment
        // instance may be reused.
        audioController.release()
        super.onDestroyView()
    }

    private fun renderStep() {
        val currentLesson = lesson ?: return
        // An empty activities list reaches this branch on the first render, so the lesson finishes
        // at once with a score of 100.
        if (currentIndex >= currentLesson.activities.size) {
            finishLesson()
            return
        }

        val activity = currentLesson.activities[currentIndex]
        answeredCurrentStep = false
        lessonTitleText.text = currentLesson.title
        // The counter is 1-based: index 0 of a 5-activity lesson shows 1 and 5.
        stepCounterText.text = getString(
            R.string.native_lesson_step_counter,
            currentIndex + 1,
            currentLesson.activities.size
        )
        contentText.text = activity.content.ifBlank { getString(R.string.native_lesson_no_prompt) }
        feedbackText.visibility = View.GONE
        // Only the final activity shows the finish label; the click handler is the same
        // advanceStep either way.
        nextButton.text = if (currentIndex == currentLesson.activities.lastIndex) {
            getString(R.string.native_lesson_finish)
        } else {
            getString(R.string.native_lesson_next)
        }

        renderLessonImage(activity.backgroundImageUrl)

        audioButton.visibility = if (activity.audioUrl.isNotBlank()) View.VISIBLE else View.GONE
        // The listener is reassigned on every step so it captures the current activity's audio
        // URL.
        audioButton.setOnClickListener {
            audioController.play(
                url = nativeHost().assetSyncManager.resolveAssetSource(activity.audioUrl),
                onComplete = { nativeHost().showNativeMessage(getString(R.string.native_audio_complete)) },
                onError = { nativeHost().showNativeMessage(it) }
            )
        }

        // Buttons from the previous step are cleared before new ones are added.
        optionsContainer.removeAllViews()
        if (activity.options.isEmpty()) {
            nextButton.isEnabled = true
        } else {
            // Steps with options keep Next disabled until an answer is tapped; steps without
            // options can be skipped freely.
            nextButton.isEnabled = false
            val inflater = LayoutInflater.from(requireContext())
            activity.options.forEach { option ->
                val button = inflater.inflate(
                    R.layout.native_lesson_option_button,
                    optionsContainer,
                    false
                ) as Button

                button.text = option
                button.setOnClickListener {
                    // Only the first tap per step is scored; renderStep resets this flag for each
                    // new step.
                    if (answeredCurrentStep) return@setOnClickListener
                    answeredCurrentStep = true
                    // Matching ignores case, so "Harare" and "harare" are both correct.
                    val isCorrect = option.equals(activity.correctAnswer, ignoreCase = true)
                    if (isCorrect) {
                        correctAnswers += 1
                        feedbackText.text = getString(R.string.native_lesson_correct)
                        button.setBackgroundResource(R.drawable.native_success_button_background)
                    } else {
                        feedbackText.text = getString(
                            R.string.native_lesson_incorrect,
                            activity.correctAnswer
                        )
                        button.setBackgroundResource(R.drawable.native_error_button_background)
                    }
                    feedbackText.visibility = View.VISIBLE
                    nextButton.isEnabled = true
                }
                optionsContainer.addView(button)
            }
        }
    }

    private fun renderLessonImage(imageUrl: String) {
        // An earlier step's image still loading must not replace this step's.
        imageJob?.cancel()
        if (imageUrl.isBlank()) {
            lessonHeroImage.visibility = View.GONE
            lessonImageProgressBar.visibility = View.GONE
            return
        }

        lessonHeroImage.visibility = View.VISIBLE
        lessonImageProgressBar.visibility = View.VISIBLE
        // The previous step's image is cleared so it does not show while the new one loads.
        lessonHeroImage.setImageDrawable(null)

        // The coroutine is bound to the view lifecycle, so it is cancelled when the view is
        // destroyed.
        imageJob = viewLifecycleOwner.lifecycleScope.launch {
            val resolvedUrl = nativeHost().assetSyncManager.resolveAssetSource(imageUrl)
            val bitmap = withContext(Dispatchers.IO) {
                // Network or file errors become null here, and decode returning null for
                // unreadable data takes the same path, which hides the image.
                runCatching {
                    // Only http and https sources are fetched over the network; anything else is
                    // read as a file path.
                    if (resolvedUrl.startsWith("http://") || resolvedUrl.startsWith("https://")) {
                        URL(resolvedUrl).openStream().use { stream ->
                            BitmapFactory.decodeStream(stream)
                        }
                    } else {
                        BitmapFactory.decodeFile(File(resolvedUrl).absolutePath)
                    }
                }.getOrNull()
            }

            lessonImageProgressBar.visibility = View.GONE
            if (bitmap == null) {
                lessonHeroImage.visibility = View.GONE
            } else {
                lessonHeroImage.visibility = View.VISIBLE
                lessonHeroImage.setImageBitmap(bitmap)
            }
        }
    }

    private fun advanceStep() {
        val currentLesson = lesson ?: return
        // Guards against an index already past the end, which renderStep would have sent to
        // finishLesson.
        val activity = currentLesson.activities.getOrNull(currentIndex) ?: return

        // Advancing requires an answer only when the step offers options.
        if (activity.options.isNotEmpty() && !answeredCurrentStep) {
            nativeHost().showNativeMessage(getString(R.string.native_lesson_choose_answer))
            return
        }

        currentIndex += 1
        renderStep()
    }

    private fun finishLesson() {
        val currentLesson = lesson ?: return
        val host = activity as? NativeHost ?: return
        val session = nativeHost().sessionStore.currentSessionSnapshot()
        // The percentage is truncated toward zero: 2 correct out of 3 gives 66.66, stored as 66.
        val scorePercent = if (currentLesson.activities.isEmpty()) {
            100
        } else {
            ((correctAnswers * 100f) / currentLesson.activities.size).toInt()
        }

        // Without a session, nothing is saved locally or remotely; the user only sees the offline
        // message.
        if (session == null) {
            host.showNativeMessage(getString(R.string.native_lesson_done_offline))
            host.showLessons()
            return
        }

        // Locally stored progress uses the negated lesson id as its own id
        host.localContentCache.upsertLessonProgress(
            subjectId = session.subjectId,
            grade = session.grade ?: currentLesson.grade,
            progress = NativeLessonProgress(
                id = -currentLesson.id,
                studentId = session.subjectId,
                lessonId = currentLesson.id,
                completed = true,
                scorePercent = scorePercent,
                lastAttemptAtEpochMillis = System.currentTimeMillis()
            )
        )

        // The local copy is written before this upload, so a failed request still leaves progress
        // on the device.
        viewLifecycleOwner.lifecycleScope.launch {
            val recordResult = runCatching {
                withContext(Dispatchers.IO) {
                    host.apiClient.recordProgress(
                        session.subjectId,
                        lessonId = currentLesson.id,
                        completed = true,
                        scorePercent = scorePercent
                    )
                }
            }
            // isAdded is checked before getString and navigation because the request may finish
            // after the fragment is detached.
            if (recordResult.isSuccess && isAdded) {
                host.showNativeMessage(getString(R.string.native_lesson_done_saved, scorePercent))
            }
            // A failure shows the saved-offline message, which is accurate because the local
            // upsert already ran.
            if (recordResult.exceptionOrNull() != null && isAdded) {
                host.showNativeMessage(
                    getString(R.string.native_lesson_done_saved_offline, scorePercent)
                )
            }
            if (isAdded) {
                host.showLessons()
            }
        }
    }

    /**
     * This cast throws if the host activity is not a NativeHost, whereas finishLesson uses a safe
     * cast and returns instead.
     */
    private fun nativeHost(): NativeHost = requireActivity() as NativeHost

    companion object {
        private const val ARG_LESSON = "lesson"
        private const val STATE_INDEX = "currentIndex"
        private const val STATE_CORRECT_ANSWERS = "correctAnswers"
        private const val STATE_ANSWERED = "answeredCurrentStep"

        /**
         * Packs the lesson into the arguments Bundle so onViewCreated can read it back under
         * ARG_LESSON.
         */
        fun newInstance(lesson: NativeLesson): LessonPlayerFragment {
            return LessonPlayerFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_LESSON, lesson)
                }
            }
        }
    }
}
