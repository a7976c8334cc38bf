package com.telravia.digital

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.sun.net.httpserver.HttpExchange
import com.telravia.stubs.LearningServer
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs the app as Android would, against the learning-server replacement on a free local port. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var server: LearningServer
    protected val context: Context get() = RuntimeEnvironment.getApplication()

    private val crashes = mutableListOf<Throwable>()

    @Volatile private var heldPath: String? = null
    @Volatile private var gate = CountDownLatch(0)
    private val heldAnswered = AtomicInteger()

    @Before
    fun startServer() {
        useServer(object : LearningServer() {
            override fun handle(exchange: HttpExchange) {
                val held = heldPath?.let { exchange.requestURI.path.startsWith(it) } == true
                if (held) gate.await(10, TimeUnit.SECONDS)
                super.handle(exchange)
                if (held) heldAnswered.incrementAndGet()
            }
        })
        // An exception no code catches would end the app on a device.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes += error }
    }

    @After
    fun stopServer() {
        Thread.setDefaultUncaughtExceptionHandler(null)
        runCatching { server.stop() }
        crashes.firstOrNull()?.let { throw AssertionError("The app crashed", it) }
    }

    protected fun useServer(replacement: LearningServer) {
        if (::server.isInitialized) server.stop()
        server = replacement.start()
        context.getSharedPreferences("telravia.settings", Context.MODE_PRIVATE)
            .edit().putString("server_url", server.url).commit()
    }

    /** Makes the requests whose path starts with [path] wait until [releaseHeld]. */
    protected fun hold(path: String) {
        heldAnswered.set(0)
        gate = CountDownLatch(1)
        heldPath = path
    }

    /** Lets the held requests through and waits until the first of them is answered and its result handled. */
    protected fun releaseHeld() {
        heldPath = null
        gate.countDown()
        waitUntil("held request answered") { heldAnswered.get() > 0 }
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** A learner created and signed in on the server through the app's client; saved as the session when [save]. */
    protected fun signUp(grade: Int = 1, save: Boolean = true): NativeAuthenticatedSession {
        val store = SessionStore(context)
        val client = TelraviaApiClient({ server.url }, store)
        val profile = client.createStudent("Tendai", grade, "1234")
        return client.loginLearner(profile.id, "1234").also { if (save) store.saveSession(it) }
    }

    /** The app's own client, using the saved session's token. */
    protected fun client() = TelraviaApiClient({ server.url }, SessionStore(context))

    /** Starts the app; with a saved session, waits until home has loaded, as a learner would. */
    protected fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        if (SessionStore(context).hasSession()) it.waitLoaded(R.id.homeWelcomeBodyText)
    }

    /** Waits until the screen's loading text (ending in "…") has been replaced. */
    protected fun MainActivity.waitLoaded(id: Int) =
        waitUntil("loaded") { findViewById<TextView>(id)?.text?.endsWith("…") == false }

    protected fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("Timed out waiting for $what")
    }

    protected fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    protected inline fun <reified T : Fragment> MainActivity.waitFor(): T {
        waitUntil(T::class.java.simpleName) { screen() is T && screen()!!.isResumed }
        return screen() as T
    }

    protected fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    protected fun MainActivity.waitForText(id: Int, expected: String) =
        waitUntil("'$expected'") { findViewById<TextView>(id)?.text?.toString() == expected }

    protected fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    protected fun MainActivity.signIn(studentId: String, pin: String) {
        type(R.id.loginStudentIdInput, studentId)
        type(R.id.loginPinInput, pin)
        click(R.id.loginButton)
    }

    protected fun MainActivity.openSettings() {
        click(R.id.navSettingsButton)
        waitFor<SettingsFragment>()
    }

    /** Opens edit profile from settings and waits until the server's profile has replaced the saved one. */
    protected fun MainActivity.openServerProfile() {
        val store = SessionStore(context)
        store.updateProfile("Saved name", store.currentSessionSnapshot()!!.grade ?: 1, store.preferredLanguage())
        click(R.id.settingsProfileCard)
        waitFor<EditProfileFragment>()
        waitForText(R.id.editProfileNameInput, "Tendai")
    }

    protected fun MainActivity.option(text: String): Button {
        val options = findViewById<LinearLayout>(R.id.lessonOptionsContainer)
        return (0 until options.childCount).map { options.getChildAt(it) as Button }.first { it.text == text }
    }

    protected fun waitForToast(expected: String) = waitUntil("toast '$expected'") { ShadowToast.showedToast(expected) }
}
