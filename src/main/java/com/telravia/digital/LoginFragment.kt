/*
 * Shows a sign-in form and a create-account form inside one scroll view, switching between them,
 * checking input and sending it to the host activity's apiClient on the IO dispatcher. A
 * successful call shows a status message and passes the resulting session to the host's
 * onAuthenticated, while a failure shows the error text. While a request runs, setBusy disables
 * the buttons and spinner and re-enables them afterwards. ensureVisible and scrollIntoView scroll
 * the focused field or the status text into view, waiting for layout to settle first.
 * onViewCreated must bind every lateinit view before any other method runs.
 */
package com.telravia.digital

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginFragment : Fragment(R.layout.fragment_login) {
    /**
     * Re-read on every access, so it needs the fragment attached; the cast throws
     * ClassCastException if the activity does not implement NativeHost.
     */
    private val host: NativeHost
        get() = requireActivity() as NativeHost

    private lateinit var loginLogoImage: ImageView
    private lateinit var loginScrollView: ScrollView
    private lateinit var loginModeButton: Button
    private lateinit var registerModeButton: Button
    private lateinit var loginCard: LinearLayout
    private lateinit var registerCard: LinearLayout
    private lateinit var loginStudentIdInput: EditText
    private lateinit var loginPinInput: EditText
    private lateinit var loginButton: Button
    private lateinit var registerNameInput: EditText
    private lateinit var registerGradeSelector: Spinner
    private lateinit var registerPinInput: EditText
    private lateinit var registerButton: Button
    private lateinit var statusText: TextView
    private lateinit var busyIndicator: ProgressBar

    private var isRegisterMode = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loginLogoImage = view.findViewById(R.id.loginLogoImage)
        // Loads the logo on the view lifecycle scope, and runCatching keeps a failed load from
        // crashing the screen.
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { LogoUtils.loadWithoutBackground(loginLogoImage, R.drawable.logo) }
        }
        loginScrollView = view.findViewById(R.id.loginScrollView)
        loginModeButton = view.findViewById(R.id.loginModeButton)
        registerModeButton = view.findViewById(R.id.registerModeButton)
        loginCard = view.findViewById(R.id.loginCard)
        registerCard = view.findViewById(R.id.registerCard)
        loginStudentIdInput = view.findViewById(R.id.loginStudentIdInput)
        loginPinInput = view.findViewById(R.id.loginPinInput)
        loginButton = view.findViewById(R.id.loginButton)
        registerNameInput = view.findViewById(R.id.registerNameInput)
        registerGradeSelector = view.findViewById(R.id.registerGradeSelector)
        registerPinInput = view.findViewById(R.id.registerPinInput)
        registerButton = view.findViewById(R.id.registerButton)
        statusText = view.findViewById(R.id.loginStatusText)
        busyIndicator = view.findViewById(R.id.loginProgressBar)

        loginModeButton.setOnClickListener { setMode(isRegister = false) }
        registerModeButton.setOnClickListener { setMode(isRegister = true) }
        loginButton.setOnClickListener { submitLogin() }
        registerButton.setOnClickListener { submitRegistration() }
        // Selects position 0 of the spinner, which submitRegistration maps to grade 1.
        registerGradeSelector.setSelection(0)
        configureKeyboardFriendlyScrolling()
        // Starts in sign-in mode, which also focuses the student id field and hides any old
        // status.
        setMode(isRegister = false)
    }

    /**
     * Switches between the two forms by toggling visibility, selected state and backgrounds, then
     * focuses the first field of the form now shown and scrolls it into view.
     */
    private fun setMode(isRegister: Boolean) {
        isRegisterMode = isRegister
        loginCard.visibility = if (isRegister) View.GONE else View.VISIBLE
        registerCard.visibility = if (isRegister) View.VISIBLE else View.GONE
        loginModeButton.isSelected = !isRegister
        registerModeButton.isSelected = isRegister
        loginModeButton.setBackgroundResource(
            if (isRegister) R.drawable.native_nav_button_background else R.drawable.native_nav_button_active_background,
        )
        registerModeButton.setBackgroundResource(
            if (isRegister) R.drawable.native_nav_button_active_background else R.drawable.native_nav_button_background,
        )
        statusText.visibility = View.GONE
        (if (isRegister) registerNameInput else loginStudentIdInput).apply {
            requestFocus()
            ensureVisible(this)
        }
    }

    private fun submitLogin() {
        val studentId = loginStudentIdInput.text?.toString()?.trim().orEmpty()
        val pin = loginPinInput.text?.toString()?.trim().orEmpty()
        // Rejects a blank student id or a PIN that is not exactly four characters after trimming,
        // so "12 " fails and " 1234" passes.
        if (studentId.isBlank() || pin.length != 4) {
            showStatus(getString(R.string.native_login_validation), isError = true)
            return
        }

        setBusy(true)
        // Work started here is cancelled when the view is destroyed; the network call runs on IO
        // and the result is handled back on the main thread.
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    host.apiClient.loginLearner(studentId = studentId, pin = pin)
                }
            }.onSuccess { session ->
                showStatus(getString(R.string.native_login_success), isError = false)
                host.onAuthenticated(session)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                showStatus(error.message ?: getString(R.string.native_generic_error), isError = true)
            }
            // Runs after either the success or the failure branch, so the controls come back in
            // both cases.
            setBusy(false)
        }
    }

    private fun submitRegistration() {
        val displayName = registerNameInput.text?.toString()?.trim().orEmpty()
        // The spinner position is zero-based, so position 0 gives grade 1 and position 6 gives
        // grade 7; with no selection the position is -1, which gives grade 0 and fails the check.
        val grade = registerGradeSelector.selectedItemPosition + 1
        val pin = registerPinInput.text?.toString()?.trim().orEmpty()
        if (displayName.isBlank() || grade !in 1..7 || pin.length != 4) {
            showStatus(getString(R.string.native_register_validation), isError = true)
            return
        }

        setBusy(true)
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val created = host.apiClient.createStudent(displayName = displayName, grade = grade, pin = pin)
                    // Signs in with the id of the student just created and the same PIN; if this
                    // fails, the whole attempt goes to onFailure even though the student was
                    // already created.
                    val session = host.apiClient.loginLearner(studentId = created.id, pin = pin)
                    created to session
                }
            }.onSuccess { (student, session) ->
                showStatus(getString(R.string.native_register_success, student.id), isError = false)
                host.onAuthenticated(session)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                showStatus(error.message ?: getString(R.string.native_generic_error), isError = true)
            }
            setBusy(false)
        }
    }

    /**
     * Called with true before each request and with false when it finishes, so the user cannot
     * submit twice or switch modes mid-request.
     */
    private fun setBusy(isBusy: Boolean) {
        busyIndicator.visibility = if (isBusy) View.VISIBLE else View.GONE
        loginButton.isEnabled = !isBusy
        registerButton.isEnabled = !isBusy
        loginModeButton.isEnabled = !isBusy
        registerModeButton.isEnabled = !isBusy
        registerGradeSelector.isEnabled = !isBusy
    }

    private fun showStatus(message: String, isError: Boolean) {
        statusText.visibility = View.VISIBLE
        statusText.text = message
        // Picks nd_secondary for errors and nd_primary for success.
        statusText.setTextColor(
            requireContext().getColor(if (isError) R.color.nd_secondary else R.color.nd_primary),
        )
        ensureVisible(statusText)
    }

    private fun configureKeyboardFriendlyScrolling() {
        listOf(loginStudentIdInput, loginPinInput, registerNameInput, registerPinInput).forEach { field ->
            field.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    ensureVisible(view)
                }
            }
        }

        // Scrolls on touch as well as on focus, and returning false lets the spinner still handle
        // the touch and open.
        registerGradeSelector.setOnTouchListener { view, _ ->
            ensureVisible(view)
            false
        }
        registerGradeSelector.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                ensureVisible(view)
            }
        }
    }

    private fun ensureVisible(target: View) {
        // If the scroll view already has a settled layout, the scroll is scheduled at once;
        // otherwise it waits for the next layout pass.
        if (loginScrollView.isLaidOut && !loginScrollView.isLayoutRequested) {
            viewLifecycleOwner.lifecycleScope.launch {
                scrollIntoView(target)
            }
            return
        }

        loginScrollView.addOnLayoutChangeListener(
            object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    // Removing itself first makes the listener fire only once per call to
                    // ensureVisible.
                    view.removeOnLayoutChangeListener(this)
                    viewLifecycleOwner.lifecycleScope.launch {
                        scrollIntoView(target)
                    }
                }
            },
        )
    }

    private suspend fun scrollIntoView(target: View) {
        // Waits 180 ms before scrolling, so the view may have been detached in the meantime, which
        // the next check handles.
        delay(180)
        if (!isAdded || view == null || !target.isAttachedToWindow) {
            return
        }
        // Converts 24 dp to pixels: at density 2.0 this gives 48 px, and a target with top 30
        // scrolls to max(30 - 48, 0) = 0.
        val paddingPx = (24 * target.resources.displayMetrics.density).toInt()
        loginScrollView.smoothScrollTo(0, (target.top - paddingPx).coerceAtLeast(0))
    }
}
