package com.telravia.digital

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpExchange
import com.telravia.stubs.LearningServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules, branches and error paths the jobs rest on. */
class RulesTest : AppTest() {
    @Test
    fun loginAndRegisterRejectBlankOrShortInput() {
        val activity = launch()
        activity.type(R.id.loginPinInput, "1234")
        activity.click(R.id.loginButton)
        assertEquals("Enter your learner ID and your 4-digit PIN.", activity.text(R.id.loginStatusText))
        activity.signIn("TL1001", "12")
        assertEquals("Enter your learner ID and your 4-digit PIN.", activity.text(R.id.loginStatusText))

        activity.click(R.id.registerModeButton)
        activity.type(R.id.registerPinInput, "1234")
        activity.click(R.id.registerButton)
        assertEquals("Enter your name, pick your grade and choose a 4-digit PIN.", activity.text(R.id.loginStatusText))
        assertFalse(SessionStore(context).hasSession())
    }

    @Test
    fun refusedLoginShowsTheServersMessage() {
        val learner = signUp(save = false)
        val activity = launch()
        activity.signIn(learner.subjectId, "9999")

        activity.waitForText(R.id.loginStatusText, "That learner ID and PIN do not match.")
        assertTrue(activity.screen() is LoginFragment)
        assertTrue(activity.findViewById<Button>(R.id.loginButton).isEnabled)
    }

    @Test
    fun settingsFormsRejectBlankVoucherBlankNameAndInvalidUrl() {
        signUp()
        val activity = launch()
        activity.openSettings()
        activity.type(R.id.settingsVoucherInput, "   ")
        activity.click(R.id.settingsRedeemButton)
        assertEquals("Enter a voucher code.", activity.text(R.id.settingsVoucherStatusText))

        activity.click(R.id.settingsConnectionButton)
        activity.type(R.id.serverUrlInput, "ftp://example")
        activity.click(R.id.saveServerButton)
        waitForToast("Please enter an address that starts with http:// or https://")
        assertEquals(server.url, context.getSharedPreferences("telravia.settings", Context.MODE_PRIVATE)
            .getString("server_url", null))
        activity.onBackPressedDispatcher.onBackPressed()

        activity.openServerProfile()
        activity.type(R.id.editProfileNameInput, " ")
        activity.click(R.id.editProfileSaveButton)
        assertEquals("Please enter your name.", activity.text(R.id.editProfileStatusText))
        assertTrue(activity.screen() is EditProfileFragment)
    }

    @Test
    fun catalogIsBuiltFromTheLessonsWhenTheServerHasNone() {
        server.stop()
        server = object : LearningServer() {
            override fun hasPaidAccess(studentId: String) = true
            override fun handle(exchange: HttpExchange) {
                if (exchange.requestURI.path.endsWith("/catalog")) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    super.handle(exchange)
                }
            }
        }.start()
        context.getSharedPreferences("telravia.settings", Context.MODE_PRIVATE)
            .edit().putString("server_url", server.url).commit()
        signUp()

        val activity = launch()
        assertEquals("You can open every lesson.", activity.text(R.id.homeAccessStatusText))
        activity.click(R.id.navLessonsButton)
        activity.waitFor<LessonsFragment>()
        val rows = activity.findViewById<LinearLayout>(R.id.lessonsListContainer)
        waitUntil("lesson rows") { rows.childCount == 3 }
        assertEquals("You can open every lesson.", activity.text(R.id.lessonsAccessText))
        assertEquals("Open", rows.getChildAt(2).findViewById<TextView>(R.id.lessonRowStateText).text)
        assertEquals("Start", rows.getChildAt(2).findViewById<Button>(R.id.lessonRowPrimaryButton).text)
    }

    @Test
    fun unreachableServerShowsTheSavedSnapshotWithOfflineProgress() {
        signUp()
        val activity = launch()
        val lesson = activity.localContentCache.loadLessonSnapshot(SessionStore(context).currentSessionSnapshot()!!.subjectId, 1)!!
            .lessons.first { it.id == 102 }
        server.stop()

        activity.openLessonPlayer(lesson)
        activity.waitFor<LessonPlayerFragment>()
        activity.click(R.id.lessonNextButton)
        activity.click(R.id.lessonNextButton)
        waitForToast("Choose an answer first.")
        activity.option("Ball").performClick()
        activity.click(R.id.lessonNextButton)
        activity.option("M").performClick()
        activity.click(R.id.lessonNextButton)
        waitForToast("Lesson done! Your score: 33%. It is saved on this device.")

        activity.waitFor<LessonsFragment>()
        activity.waitForText(R.id.lessonsSummaryText, "1 of 3 lessons done (saved on this device)")
        val row = activity.findViewById<LinearLayout>(R.id.lessonsListContainer).getChildAt(1)
        assertEquals("Completed", row.findViewById<TextView>(R.id.lessonRowStateText).text)
        assertEquals("Play again", row.findViewById<Button>(R.id.lessonRowPrimaryButton).text)
        assertEquals(View.GONE, row.findViewById<View>(R.id.lessonRowDownloadButton).visibility)
        assertEquals("Downloads need the internet. Showing saved lessons.", activity.text(R.id.lessonsDownloadsSummaryText))

        activity.click(R.id.navHomeButton)
        activity.waitForText(R.id.homeWelcomeBodyText, "You finished 1 of 3 lessons in grade 1 (saved on this device).")
        assertEquals("2 of 3 lessons are free for you (saved on this device).", activity.text(R.id.homeAccessStatusText))

        File(context.filesDir, "lesson-snapshots").deleteRecursively()
        activity.click(R.id.homeRefreshButton)
        activity.waitForText(R.id.homeWelcomeBodyText, "Your lessons are not available right now.")
        assertTrue(activity.text(R.id.homeAccessStatusText).startsWith("Could not reach the learning API"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.homeContinueLessonButton).visibility)
    }
}
