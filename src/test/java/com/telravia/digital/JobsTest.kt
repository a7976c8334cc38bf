/*
 * Drives the app through Robolectric against the learning-server replacement that AppTest starts
 * for each test, with one test for each job a learner does. Each test first sets up server state
 * through signUp and the app's own client, for example by recording progress or by leaving the
 * session unsaved. It then calls launch, taps views by id and waits on texts, fragments or toasts
 * before it asserts. Effects on the server are read back through client(), and effects on the
 * device through SessionStore, the "telravia.settings" preferences or files under filesDir.
 */
package com.telravia.digital

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** One test for each job the app offers, end to end. */
class JobsTest : AppTest() {
    @Test
    fun startShowsLoginWithoutSessionAndHomeWithOne() {
        // With no saved session, launch waits only for the splash idle, so the splash overlay must
        // be gone and the login card shown by then.
        val fresh = launch()
        fresh.waitFor<LoginFragment>()
        assertEquals(View.GONE, fresh.findViewById<View>(R.id.splashOverlay).visibility)
        assertEquals(View.VISIBLE, fresh.findViewById<View>(R.id.loginCard).visibility)

        // A second launch in the same test sees the session that signUp saved, so this time launch
        // also waits for home to load before HomeFragment is expected.
        signUp()
        launch().waitFor<HomeFragment>()
    }

    @Test
    fun signInSavesTheSessionAndShowsHome() {
        // save = false leaves the device without a session, so the learner exists only on the
        // server and signing in through the login form is what must save it.
        val learner = signUp(save = false)
        val activity = launch()
        activity.signIn(learner.subjectId, "1234")

        activity.waitFor<HomeFragment>()
        assertEquals(learner.subjectId, SessionStore(context).currentSessionSnapshot()?.subjectId)
        activity.waitForText(R.id.homeWelcomeTitleText, "Hello, Tendai!")
    }

    @Test
    fun createAccountRegistersThenSignsIn() {
        val activity = launch()
        activity.click(R.id.registerModeButton)
        activity.type(R.id.registerNameInput, "Rudo")
        // Spinner position 1 is asserted below as grade 2, so the register grade selector's
        // positions start at grade 1.
        activity.findViewById<Spinner>(R.id.registerGradeSelector).setSelection(1)
        activity.type(R.id.registerPinInput, "4321")
        activity.click(R.id.registerButton)

        activity.waitFor<HomeFragment>()
        val session = SessionStore(context).currentSessionSnapshot()!!
        assertEquals(2, session.grade)
        assertEquals("Rudo", client().getStudentProfile(session.subjectId).displayName)
    }

    @Test
    fun homeSummarisesLessonsProgressAndAccess() {
        val learner = signUp()
        // Progress on lesson 201 is recorded as well, yet the expected text counts 1 of 3 in grade
        // 1, so this test expects it not to count towards grade 1.
        client().recordProgress(learner.subjectId, 101, completed = true, scorePercent = 100)
        client().recordProgress(learner.subjectId, 201, completed = true, scorePercent = 100)
        val activity = launch()

        activity.waitForText(R.id.homeWelcomeBodyText, "You finished 1 of 3 lessons in grade 1.")
        assertEquals("2 of 3 lessons are free for you.", activity.text(R.id.homeAccessStatusText))
        assertEquals("Letters and Sounds", activity.text(R.id.homeContinueLessonButton))
        activity.click(R.id.homeContinueLessonButton)
        activity.waitFor<LessonPlayerFragment>()
        assertEquals("Letters and Sounds", activity.text(R.id.lessonTitleText))

        // Back from the player must return to HomeFragment, and a refresh there must rebuild the
        // same summary from the server.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.waitFor<HomeFragment>().requireView().findViewById<View>(R.id.homeRefreshButton).performClick()
        activity.waitForText(R.id.homeWelcomeBodyText, "You finished 1 of 3 lessons in grade 1.")
    }

    @Test
    fun lessonsListUnlockDialogAndDownloadQueue() {
        val learner = signUp()
        client().recordProgress(learner.subjectId, 201, completed = true, scorePercent = 100)
        val activity = launch()
        activity.click(R.id.navLessonsButton)
        activity.waitFor<LessonsFragment>()
        val rows = activity.findViewById<LinearLayout>(R.id.lessonsListContainer)
        // Rows are added after an asynchronous load, so the test waits for the three rows before
        // it reads their texts.
        waitUntil("lesson rows") { rows.childCount == 3 }
        assertEquals("0 of 3 lessons done", activity.text(R.id.lessonsSummaryText))
        assertEquals("Open", rows.getChildAt(0).rowText(R.id.lessonRowStateText))
        assertEquals("Mathematics · 2 steps", rows.getChildAt(0).rowText(R.id.lessonRowMetaText))
        assertEquals("Locked", rows.getChildAt(2).rowText(R.id.lessonRowStateText))
        assertEquals(View.GONE, rows.getChildAt(2).findViewById<View>(R.id.lessonRowDownloadButton).visibility)

        // Tapping the primary button of the locked row opens an unlock dialog instead of the
        // player. The neutral button leads out of the app with a VIEW intent, and the positive
        // button leads to settings.
        rows.getChildAt(2).findViewById<Button>(R.id.lessonRowPrimaryButton).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Unlock My Family", shadowOf(dialog).title)
        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val buy = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, buy.action)
        assertTrue(buy.dataString!!.startsWith("https://wa.me/"))
        // The dialog is opened a second time because the first was closed by its neutral button.
        rows.getChildAt(2).findViewById<Button>(R.id.lessonRowPrimaryButton).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        activity.waitFor<SettingsFragment>()

        // The lessons screen is opened afresh after the trip to settings, so its row container is
        // looked up again rather than reused.
        activity.click(R.id.navLessonsButton)
        val newRows = activity.waitFor<LessonsFragment>().requireView().findViewById<LinearLayout>(R.id.lessonsListContainer)
        waitUntil("lesson rows") { newRows.childCount == 3 }
        // The download writes each asset under filesDir/lesson-assets at the same path it has on
        // the server. The picture must match the stub file byte for byte, and the audio only needs
        // to be non-empty.
        newRows.getChildAt(0).findViewById<ImageButton>(R.id.lessonRowDownloadButton).performClick()
        waitForToast("Counting to Five is ready to use offline.")
        waitUntil("downloaded row") { newRows.getChildAt(0).rowText(R.id.lessonRowStateText) == "Downloaded" }
        val saved = File(context.filesDir, "lesson-assets/assets/images/counting.png")
        assertTrue(File("stubs/assets/images/counting.png").readBytes().contentEquals(saved.readBytes()))
        assertTrue(File(context.filesDir, "lesson-assets/assets/audio/counting.wav").length() > 0)
        assertEquals("Downloads", activity.text(R.id.lessonsQueueTitleText))
    }

    @Test
    fun lessonPlayerScoresTheAnswersAndSendsProgress() {
        val learner = signUp()
        val activity = launch()
        // The lesson is taken from the server so that the audio source below is resolved from the
        // same activity data the player uses.
        val lesson = client().getLessons(1).first { it.id == 101 }
        activity.openLessonPlayer(lesson)
        activity.waitFor<LessonPlayerFragment>()
        assertEquals("Step 1 of 2", activity.text(R.id.lessonStepCounterText))
        waitUntil("hero image") { activity.findViewById<android.widget.ImageView>(R.id.lessonHeroImage).drawable != null }

        val audioUrl = activity.assetSyncManager.resolveAssetSource(lesson.activities[0].audioUrl)
        // Robolectric's media player plays only sources that have registered media info. The
        // source is registered at 200 ms, so idling for one second lets it finish and the app
        // shows its completion toast.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioUrl), ShadowMediaPlayer.MediaInfo(200, 0))
        activity.click(R.id.lessonAudioButton)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitForToast("Audio finished.")

        // Step one is answered right ("4") and step two wrong ("2" against 5), which gives the
        // expected 50%: one correct answer out of two steps.
        activity.option("4").performClick()
        assertEquals("Well done, that is right!", activity.text(R.id.lessonFeedbackText))
        activity.click(R.id.lessonNextButton)
        assertEquals("Finish", activity.text(R.id.lessonNextButton))
        activity.option("2").performClick()
        assertEquals("Not quite. The answer is 5.", activity.text(R.id.lessonFeedbackText))
        activity.click(R.id.lessonNextButton)

        activity.waitFor<LessonsFragment>()
        waitForToast("Lesson done! Your score: 50%")
        // single() asserts that finishing sent exactly one progress record, for lesson 101 with
        // the same score as the toast.
        val sent = client().getProgress(learner.subjectId).single()
        assertEquals(101, sent.lessonId)
        assertEquals(50, sent.scorePercent)
    }

    @Test
    fun progressScreenShowsPercentSubjectsAndRecentLessons() {
        val learner = signUp()
        client().recordProgress(learner.subjectId, 201, completed = true, scorePercent = 100)
        // The short pause gives the two records different times, so 101, recorded last, is
        // expected as the first row under recent activity.
        Thread.sleep(5)
        client().recordProgress(learner.subjectId, 101, completed = true, scorePercent = 100)
        val activity = launch()
        activity.click(R.id.navProgressButton)
        activity.waitFor<ProgressFragment>()

        // One of grade 1's three lessons is done, and 1/3 is shown as 33%, with the fraction
        // dropped.
        activity.waitForText(R.id.progressPercentText, "33% done")
        assertEquals("Every lesson counts. Let's start one!", activity.text(R.id.progressEncouragementText))
        val subjects = activity.findViewById<LinearLayout>(R.id.progressSubjectsContainer)
        // The subject rows are expected in this order, each with its done count out of that
        // subject's lessons.
        assertEquals(listOf("english 0 of 1", "math 1 of 1", "shona 0 of 1"), (0 until subjects.childCount).map {
            subjects.getChildAt(it).rowText(R.id.progressRowTitleText) + " " + subjects.getChildAt(it).rowText(R.id.progressRowValueText)
        })
        val recent = activity.findViewById<LinearLayout>(R.id.progressActivityContainer).getChildAt(0)
        assertEquals("Lesson 101", recent.rowText(R.id.progressRowTitleText))
        // The recent row shows the score and the local date the progress was recorded.
        assertEquals("100% on ${LocalDate.now()}", recent.rowText(R.id.progressRowValueText))
    }

    @Test
    fun settingsShowsAccessRefusesVoucherAndLogsOut() {
        val learner = signUp()
        val activity = launch()
        activity.openSettings()
        assertEquals("Learner ID: ${learner.subjectId}", activity.text(R.id.settingsLearnerIdText))
        assertEquals("Grade 1", activity.text(R.id.settingsGradeText))
        activity.waitForText(R.id.settingsAccessText, "You are using the free lessons.")

        activity.type(R.id.settingsVoucherInput, "TRY-123")
        activity.click(R.id.settingsRedeemButton)
        activity.waitForText(R.id.settingsVoucherStatusText, "This voucher code was not accepted.")

        activity.click(R.id.settingsTransactionButton)
        waitForToast("Your payments will show here soon.")
        activity.click(R.id.settingsBrandButton)
        assertEquals("https://www.company.example", shadowOf(activity).nextStartedActivity.dataString)

        // The logout request is held so that the learner can leave settings while it is still
        // open. After release, the app must still land on login without a session.
        hold("/api/auth/logout")
        activity.click(R.id.settingsLogoutButton)
        activity.click(R.id.navHomeButton)
        releaseHeld()
        activity.waitFor<LoginFragment>()
        assertFalse(SessionStore(context).hasSession())
        // The old session is put back only to prove that the server ended it: the same token must
        // now get a 401.
        SessionStore(context).saveSession(learner)
        val refused = runCatching { client().currentSession() }.exceptionOrNull() as ApiException
        assertEquals(401, refused.statusCode)
    }

    @Test
    fun editProfileLoadsAndSavesTheLearner() {
        val learner = signUp()
        val activity = launch()
        activity.openSettings()
        // openServerProfile first overwrites the saved name, so the wait for "Tendai" shows that
        // the form was filled from the server.
        activity.openServerProfile()
        assertEquals(learner.subjectId, activity.text(R.id.editProfileLearnerIdInput))

        activity.type(R.id.editProfileNameInput, "Tendai Moyo")
        // Position 2 is asserted below as grade 3. The language is compared by the item at
        // position 1, so the test does not depend on the list's contents.
        activity.findViewById<Spinner>(R.id.editProfileGradeSelector).setSelection(2)
        val languages = activity.findViewById<Spinner>(R.id.editProfileLanguageSelector)
        languages.setSelection(1)
        activity.click(R.id.editProfileSaveButton)

        activity.waitFor<SettingsFragment>()
        waitForToast("Profile saved for ${learner.subjectId}.")
        val profile = client().getStudentProfile(learner.subjectId)
        assertEquals("Tendai Moyo" to 3, profile.displayName to profile.grade)
        assertEquals(languages.getItemAtPosition(1), profile.preferredLanguage)
        // The chosen language must reach both the server profile and the device session store.
        assertEquals(profile.preferredLanguage, SessionStore(context).preferredLanguage())
        assertEquals("Grade 3", activity.text(R.id.settingsGradeText))
    }

    @Test
    fun connectionOverlaySavesAndResetsTheServerUrl() {
        val activity = launch()
        val settings = context.getSharedPreferences("telravia.settings", Context.MODE_PRIVATE)
        activity.click(R.id.headerSettingsButton)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.settingsOverlay).visibility)
        assertEquals(server.url, activity.text(R.id.serverUrlInput))

        // A trailing slash is typed, and the stored value is expected without it. Saving also
        // returns the app to the login screen.
        activity.type(R.id.serverUrlInput, "${server.url}/")
        activity.click(R.id.saveServerButton)
        assertEquals(server.url, settings.getString("server_url", null))
        activity.waitFor<LoginFragment>()

        activity.click(R.id.checkVersionButton)
        assertTrue(activity.text(R.id.versionStatusText).endsWith("Checked just now."))
        // A reset removes the stored key altogether, and the input falls back to the built-in
        // address.
        activity.click(R.id.resetServerButton)
        assertFalse(settings.contains("server_url"))
        assertEquals("https://api.learning.example", activity.text(R.id.serverUrlInput))
    }

    @Test
    fun navigationMovesBetweenScreensAndBack() {
        signUp()
        val activity = launch()
        activity.waitFor<HomeFragment>()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.headerBackButton).visibility)
        // Back on home finishes the activity. Robolectric still lets the same activity be driven
        // afterwards, so the test goes on using it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        activity.click(R.id.navLessonsButton)
        activity.waitFor<LessonsFragment>()
        activity.waitLoaded(R.id.lessonsSummaryText)
        activity.onBackPressedDispatcher.onBackPressed()
        activity.waitFor<HomeFragment>()
        activity.waitLoaded(R.id.homeWelcomeBodyText)

        activity.openSettings()
        activity.click(R.id.settingsProfileCard)
        activity.waitFor<EditProfileFragment>()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.headerBackButton).visibility)
        activity.click(R.id.headerBackButton)
        activity.waitFor<SettingsFragment>()

        activity.click(R.id.settingsConnectionButton)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.settingsOverlay).visibility)
        // Back closes the overlay first and leaves SettingsFragment as the current screen.
        // toString in the message names whichever screen is current if the assertion fails.
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil("overlay closed") { activity.findViewById<View>(R.id.settingsOverlay).visibility == View.GONE }
        assertTrue(activity.screen().toString(), activity.screen() is SettingsFragment)
    }

    @Test
    fun currentSessionAndSaveProfileWorkAgainstTheServer() {
        val learner = signUp()
        val profile = client().currentSession()
        assertEquals(learner.sessionId to learner.subjectId, profile.sessionId to profile.subjectId)
        assertEquals(1, profile.grade)

        val store = SessionStore(context)
        // saveProfile is given the server's profile with changed name and grade. The stored
        // session must take these and still keep the access token from sign-in.
        store.saveProfile(profile.copy(displayName = "Tendai M", grade = 2))
        val saved = store.currentSessionSnapshot()!!
        assertEquals("Tendai M" to 2, saved.displayName to saved.grade)
        assertEquals(learner.accessToken, saved.accessToken)
    }

    /**
     * Reads a text inside a list row. findViewById on the activity would return the first match in
     * the whole screen.
     */
    private fun View.rowText(id: Int) = findViewById<TextView>(id).text.toString()
}
