/*
 * Start example, not a test: runs the app as Android would, with Robolectric as its host. It
 * points the app's own server setting at the learning-server replacement in stubs/ (started here,
 * or the one given by -Dserver.url), creates MainActivity, lets the splash end and prints the
 * texts the first screen shows.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.telravia.digital

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.telravia.stubs.LearningServer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val server = if (System.getProperty("server.url") == null) LearningServer().start() else null
        val url = System.getProperty("server.url") ?: server!!.url
        RuntimeEnvironment.getApplication().getSharedPreferences("telravia.settings", Context.MODE_PRIVATE)
            .edit().putString("server_url", url).commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        println("App started against $url; the screen shows:")
        printTexts(activity.window.decorView)
        server?.stop()
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is EditText) println("  [${view.hint}]")
        else if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
