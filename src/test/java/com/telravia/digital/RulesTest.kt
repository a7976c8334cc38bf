/*
 * Checks the rules, branches and failure paths beneath the jobs in JobsTest. These cover input
 * checks, refused or missing server answers, an unreachable server, JSON null fields, cut-off
 * downloads, and answers that arrive after the learner has left a screen. Several tests swap in a
 * LearningServer subclass through useServer, which restarts the server and stores its new URL
 * before launch. Others use AppTest's hold and releaseHeld to keep a request open while the
 * learner moves on, and only then let it answer.
 */
package com.telravia.digital

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpExchange
import com.telravia.stubs.LearningServer
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules, branches and error paths the jobs rest on. */
class RulesTest : AppTest() {
    @Test
    fun loginAndRegisterRejectBlankOrShortInput() {
        val activity = launch()
        // Only the PIN is filled, so the blank learner ID alone must stop the sign-in; the second
        // try then fails on a PIN shorter than four digits.
        activity.type(R.id.loginPinInput, "1234")
        activity.click(R.id.loginButton)
        assertEquals("Enter your learner ID and your 4-digit PIN.", activity.text(R.id.loginStatusText))
        activity.signIn("TL1001", "12")
        assertEquals("Enter your learner ID and your 4-digit PIN.", activity.text(R.id.loginStatusText))

        // The register form shares loginStatusText. A PIN with no name must be refused, and
        // nothing may be saved as a session.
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
        // The PIN is wrong, so the server refuses the login. The app must show the server's
        // message, stay on login and enable the button again.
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
        // Spaces alone count as blank, and the refusal appears at once because the check happens
        // before any request is sent.
        activity.type(R.id.settingsVoucherInput, "   ")
        activity.click(R.id.settingsRedeemButton)
        assertEquals("Enter a voucher code.", activity.text(R.id.settingsVoucherStatusText))

        activity.click(R.id.settingsConnectionButton)
        // A scheme other than http or https is refused with a toast, and the stored server URL
        // must stay the one AppTest saved.
        activity.type(R.id.serverUrlInput, "ftp://example")
        activity.click(R.id.saveServerButton)
        waitForToast("Please enter an address that starts with http:// or https://")
        assertEquals(server.url, context.getSharedPreferences("telravia.settings", Context.MODE_PRIVATE)
            .getString("server_url", null))
        // Back closes the connection overlay before the profile screen is opened.
        activity.onBackPressedDispatcher.onBackPressed()

        activity.openServerProfile()
        // A single space counts as a blank name. The form stays open and shows an error instead of
        // saving.
        activity.type(R.id.editProfileNameInput, " ")
        activity.click(R.id.editProfileSaveButton)
        assertEquals("Please enter your name.", activity.text(R.id.editProfileStatusText))
        assertTrue(activity.screen() is EditProfileFragment)
    }

    @Test
    fun catalogIsBuiltFromTheLessonsWhenTheServerHasNone() {
        // This server grants paid access to every learner and answers 404 for any path ending in
        // /catalog, so the app must build its access view from the lessons alone.
        useServer(object : LearningServer() {
            override fun hasPaidAccess(studentId: String) = true
            override fun handle(exchange: HttpExchange) {
                if (exchange.requestURI.path.endsWith("/catalog")) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    super.handle(exchange)
                }
            }
        })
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
        // The first launch already saved a snapshot for this learner and grade 1, so lesson 102
        // can be read from it before the server is stopped.
        val lesson = activity.localContentCache.loadLessonSnapshot(SessionStore(context).currentSessionSnapshot()!!.subjectId, 1)!!
            .lessons.first { it.id == 102 }
        server.stop()

        activity.openLessonPlayer(lesson)
        activity.waitFor<LessonPlayerFragment>()
        // Two taps on Next are needed to reach the refusal: the first gets past step one, and the
        // second, with no option picked, only gives the "choose an answer" toast.
        activity.click(R.id.lessonNextButton)
        activity.click(R.id.lessonNextButton)
        waitForToast("Choose an answer first.")
        activity.option("Ball").performClick()
        activity.click(R.id.lessonNextButton)
        activity.option("M").performClick()
        activity.click(R.id.lessonNextButton)
        waitForToast("Lesson done! Your score: 33%. It is saved on this device.")

        activity.waitFor<LessonsFragment>()
        // The offline result is written into the saved snapshot, so the lessons list counts it and
        // marks its row as completed. The download button stays hidden while offline.
        activity.waitForText(R.id.lessonsSummaryText, "1 of 3 lessons done (saved on this device)")
        val row = activity.findViewById<LinearLayout>(R.id.lessonsListContainer).getChildAt(1)
        assertEquals("Completed", row.findViewById<TextView>(R.id.lessonRowStateText).text)
        assertEquals("Play again", row.findViewById<Button>(R.id.lessonRowPrimaryButton).text)
        assertEquals(View.GONE, row.findViewById<View>(R.id.lessonRowDownloadButton).visibility)
        assertEquals("Downloads need the internet. Showing saved lessons.", activity.text(R.id.lessonsDownloadsSummaryText))

        activity.click(R.id.navHomeButton)
        activity.waitForText(R.id.homeWelcomeBodyText, "You finished 1 of 3 lessons in grade 1 (saved on this device).")
        assertEquals("2 of 3 lessons are free for you (saved on this device).", activity.text(R.id.homeAccessStatusText))

        // Deleting the whole snapshot directory leaves nothing to fall back on. A refresh must
        // then show the error texts and hide the continue button.
        File(context.filesDir, "lesson-snapshots").deleteRecursively()
        activity.click(R.id.homeRefreshButton)
        activity.waitForText(R.id.homeWelcomeBodyText, "Your lessons are not available right now.")
        assertTrue(activity.text(R.id.homeAccessStatusText).startsWith("Could not reach the learning API"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.homeContinueLessonButton).visibility)
    }

    @Test
    fun optionalFieldsSentAsJsonNullReadAsAbsent() {
        // This server answers three paths with JSON in which the optional fields are JSON null.
        // Every other path is passed to the normal handler.
        useServer(object : LearningServer() {
            override fun handle(exchange: HttpExchange) {
                val now = Instant.now().toString()
                val reply = when (exchange.requestURI.path) {
                    "/api/vouchers/redeem" -> JSONObject().put("success", false).put("message", JSONObject.NULL)
                        .put("accessUntil", JSONObject.NULL)
                    "/api/auth/me" -> JSONObject().put("sessionId", "S1").put("subjectId", "TL1").put("displayName", "Tendai")
                        .put("subjectType", "LEARNER").put("grade", 1).put("createdAt", now).put("expiresAt", now)
                        .put("lastSeenAt", JSONObject.NULL)
                    "/api/students/TL1/profile" -> JSONObject().put("id", "TL1").put("displayName", "Tendai").put("grade", 1)
                        .put("preferredLanguage", JSONObject.NULL).put("createdAt", now)
                    else -> return super.handle(exchange)
                }
                send(exchange, 200, reply.toString())
            }
        })
        // A session is saved by hand so the client sends a token. The server here does not check
        // it.
        SessionStore(context).saveSession(NativeAuthenticatedSession("S1", "T1", "TL1", "Tendai", NativeSubjectType.LEARNER, 1, 0))
        val client = client()
        val redemption = client.redeemVoucher("TL1", "TRY-123")
        // The test expects each JSON null to be read as a missing value, not as text.
        assertNull(redemption.message)
        assertNull(redemption.accessUntilEpochMillis)
        assertNull(client.currentSession().lastSeenAtEpochMillis)
        assertNull(client.getStudentProfile("TL1").preferredLanguage)
    }

    @Test
    fun downloadCutOffPartwayLeavesNoFileAndCanBeStartedAgain() {
        val picture = File("stubs/assets/images/counting.png")
        // getAndSet(false) cuts only the first request for the picture short. Every later request
        // gets the full file.
        val cutOff = AtomicBoolean(true)
        useServer(object : LearningServer() {
            override fun handle(exchange: HttpExchange) {
                if (exchange.requestURI.path != "/assets/images/counting.png" || !cutOff.getAndSet(false)) {
                    return super.handle(exchange)
                }
                // One chunk of 0x64 bytes, then the connection closes before the rest of the picture.
                val part = "64\r\n".toByteArray() + picture.readBytes().copyOf(0x64)
                // The body stops after one chunk with no closing zero-length chunk, so the client
                // cannot read a complete response.
                exchange.responseHeaders.add("Transfer-Encoding", "chunked")
                exchange.responseHeaders.add("Connection", "close")
                exchange.sendResponseHeaders(200, part.size.toLong())
                exchange.responseBody.write(part)
            }
        })
        signUp()
        val activity = launch()
        activity.click(R.id.navLessonsButton)
        activity.waitFor<LessonsFragment>()
        val rows = activity.findViewById<LinearLayout>(R.id.lessonsListContainer)
        waitUntil("lesson rows") { rows.childCount == 3 }
        val download = { rows.getChildAt(0).findViewById<View>(R.id.lessonRowDownloadButton) }
        download().performClick()
        // The button is disabled while its download runs. The test then waits for it to be enabled
        // again, which marks the end of the failed attempt.
        assertFalse(download().isEnabled)

        waitUntil("failed download offered again") { download().isEnabled }
        val saved = File(context.filesDir, "lesson-assets/assets/images/counting.png")
        // The failed attempt must leave no partial file behind at the asset's target path.
        assertFalse(saved.exists())
        download().performClick()
        waitUntil("downloaded row") {
            rows.getChildAt(0).findViewById<TextView>(R.id.lessonRowStateText).text == "Downloaded"
        }
        assertTrue(picture.readBytes().contentEquals(saved.readBytes()))
    }

    @Test
    fun answersArrivingAfterTheLearnerLeftAScreenAreDropped() {
        val learner = signUp(save = false)
        val activity = launch()
        // The login request is held open while the learner opens the connection overlay and saves,
        // which returns the app to login. The login answer that arrives afterwards must not save a
        // session.
        hold("/api/auth/learner/login")
        activity.signIn(learner.subjectId, "1234")
        activity.click(R.id.headerSettingsButton)
        activity.click(R.id.saveServerButton)
        activity.waitFor<LoginFragment>()
        releaseHeld()
        assertFalse(SessionStore(context).hasSession())

        activity.signIn(learner.subjectId, "1234")
        activity.waitFor<HomeFragment>()
        activity.waitLoaded(R.id.homeWelcomeBodyText)
        // The lessons request from the home refresh is held while the learner moves on to lessons
        // and then to progress. The late answer must not disturb the progress screen, which still
        // reaches "0% done".
        hold("/api/lessons/")
        activity.click(R.id.homeRefreshButton)
        activity.click(R.id.navLessonsButton)
        activity.waitFor<LessonsFragment>()
        activity.click(R.id.navProgressButton)
        activity.waitFor<ProgressFragment>()
        releaseHeld()
        activity.waitForText(R.id.progressPercentText, "0% done")
    }

    @Test
    fun downloadAndPictureOfAStepLeftBehindDoNotShowLater() {
        signUp()
        val activity = launch()
        activity.click(R.id.navLessonsButton)
        val lessons = activity.waitFor<LessonsFragment>()
        val rows = activity.findViewById<LinearLayout>(R.id.lessonsListContainer)
        waitUntil("lesson rows") { rows.childCount == 3 }
        // Both the download and the player's hero image fetch from /assets/, so both wait until
        // release.
        hold("/assets/")
        rows.getChildAt(0).findViewById<View>(R.id.lessonRowDownloadButton).performClick()
        rows.getChildAt(0).findViewById<View>(R.id.lessonRowPrimaryButton).performClick()
        activity.waitFor<LessonPlayerFragment>()
        // The learner is already on step two when the held answers arrive, so the image fetched
        // for step one must not be shown.
        activity.option("4").performClick()
        activity.click(R.id.lessonNextButton)
        releaseHeld()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.lessonHeroImage).visibility)

        activity.onBackPressedDispatcher.onBackPressed()
        activity.waitFor<LessonsFragment>()
        // Back must return to the same LessonsFragment instance that started the download, and its
        // row must still turn to "Downloaded".
        assertSame(lessons, activity.screen())
        val newRows = activity.findViewById<LinearLayout>(R.id.lessonsListContainer)
        waitUntil("downloaded row") {
            newRows.getChildAt(0)?.findViewById<TextView>(R.id.lessonRowStateText)?.text == "Downloaded"
        }
    }
}
