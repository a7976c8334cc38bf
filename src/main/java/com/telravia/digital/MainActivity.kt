package com.telravia.digital

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.PathInterpolator
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), NativeHost {

    companion object {
        private const val PREFS_NAME = "telravia.settings"
        private const val PREF_SERVER_URL = "server_url"
        // WhatsApp link for payment and subscription requests.
        private const val WHATSAPP_BASE_URL = "https://wa.me/15550100000?text="
        private const val AVANZAMOS_URL = "https://www.company.example"
    }

    private lateinit var rootContainer: View
    private lateinit var nativeShell: LinearLayout
    private lateinit var appHeader: View
    private lateinit var headerBackButton: ImageButton
    private lateinit var headerSettingsButton: ImageButton
    private lateinit var headerTitleText: TextView
    private lateinit var headerSubtitleText: TextView
    private lateinit var bottomNav: View
    private lateinit var navHomeButton: Button
    private lateinit var navLessonsButton: Button
    private lateinit var navProgressButton: Button
    private lateinit var navSettingsButton: Button
    private lateinit var offlineContainer: View
    private lateinit var offlineTitleText: TextView
    private lateinit var offlineBodyText: TextView
    private lateinit var offlineRetryButton: Button
    private lateinit var offlineSettingsButton: Button
    private lateinit var settingsOverlay: View
    private lateinit var settingsSheet: View
    private lateinit var settingsCloseButton: ImageButton
    private lateinit var settingsIssueText: TextView
    private lateinit var serverUrlInput: EditText
    private lateinit var saveServerButton: Button
    private lateinit var resetServerButton: Button
    private lateinit var paymentButton: Button
    private lateinit var subscribeButton: Button
    private lateinit var checkVersionButton: Button
    private lateinit var brandButton: Button
    private lateinit var versionValueText: TextView
    private lateinit var versionStatusText: TextView
    private lateinit var splashOverlay: View
    private lateinit var splashContent: View
    private lateinit var splashHalo: View
    private lateinit var splashPlate: View
    private lateinit var splashLogo: ImageView
    private lateinit var splashTitle: TextView
    private lateinit var splashSubtitle: TextView
    private val mainHandler = Handler(Looper.getMainLooper())
    private val splashAnimators = mutableListOf<Animator>()

    override lateinit var apiClient: TelraviaApiClient
    override lateinit var sessionStore: SessionStore
    override lateinit var assetSyncManager: AssetSyncManager
    override lateinit var localContentCache: LocalContentCache
    private var resolvedAppUrl: String = "https://api.learning.example"
    private var splashDismissed = false
    private var lastLoadError: String? = null
    private var currentScreen: Screen = Screen.LOGIN
    private var returnScreenAfterDetail: Screen = Screen.LESSONS

    private val forceDismissSplash = Runnable { dismissSplash() }

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        bindViews()

        lifecycleScope.launch {
            runCatching {
                LogoUtils.loadWithoutBackground(splashLogo, R.drawable.logo)
            }
        }

        resolvedAppUrl = getConfiguredServerUrl()
        sessionStore = SessionStore(this)
        apiClient = TelraviaApiClient(
            { resolvedAppUrl },
            sessionStore
        )
        assetSyncManager = AssetSyncManager(this, { resolvedAppUrl })
        localContentCache = LocalContentCache(this)

        nativeShell.alpha = 0f
        offlineContainer.alpha = 0f

        configureWindowInsets()
        startSplashAnimations()
        configureOfflineMode()
        configureSettingsOverlay()
        configureNavigation()
        configureBackHandling()
        refreshVersionInfo(checkedNow = false)

        mainHandler.postDelayed(forceDismissSplash, 4500)
        launchNativeShell()
    }

    override fun onDestroy() {
        mainHandler.removeCallbacks(forceDismissSplash)
        clearSplashAnimators()
        super.onDestroy()
    }

    override fun onAuthenticated(session: NativeAuthenticatedSession) {
        sessionStore.saveSession(session)
        mainHandler.post { showHome() }
    }

    override fun onLoggedOut() {
        sessionStore.clear()
        mainHandler.post { showLogin() }
    }

    override fun showHome() {
        if (!sessionStore.hasSession()) {
            showLogin()
            return
        }
        showRootScreen(HomeFragment(), Screen.HOME)
    }

    override fun showLessons() {
        if (!sessionStore.hasSession()) {
            showLogin()
            return
        }
        showRootScreen(LessonsFragment(), Screen.LESSONS)
    }

    override fun showProgress() {
        if (!sessionStore.hasSession()) {
            showLogin()
            return
        }
        showRootScreen(ProgressFragment(), Screen.PROGRESS)
    }

    override fun showSettings() {
        if (!sessionStore.hasSession()) {
            openConnectionSettings()
            return
        }
        showRootScreen(SettingsFragment(), Screen.SETTINGS)
    }

    override fun openEditProfile() {
        if (!sessionStore.hasSession()) {
            showLogin()
            return
        }
        returnScreenAfterDetail = Screen.SETTINGS
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, EditProfileFragment(), "EDIT_PROFILE")
            .addToBackStack("EDIT_PROFILE")
            .commit()
        currentScreen = Screen.EDIT_PROFILE
        syncChrome()
    }

    override fun openLessonPlayer(lesson: NativeLesson) {
        returnScreenAfterDetail = when (currentScreen) {
            Screen.LESSON_PLAYER -> Screen.LESSONS
            Screen.LOGIN -> Screen.LESSONS
            else -> currentScreen
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, LessonPlayerFragment.newInstance(lesson), "LESSON_PLAYER")
            .addToBackStack("LESSON_PLAYER")
            .commit()
        currentScreen = Screen.LESSON_PLAYER
        syncChrome()
    }

    override fun openConnectionSettings() {
        openSettingsOverlay()
    }

    override fun openPaymentSupport() {
        val message = getString(R.string.settings_payment_message)
        openExternalUrl(buildWhatsAppUrl(message))
    }

    override fun openSubscriptionSupport() {
        val message = getString(R.string.settings_subscribe_message)
        openExternalUrl(buildWhatsAppUrl(message))
    }

    override fun openBrandSite() {
        openExternalUrl(AVANZAMOS_URL)
    }

    override fun showNativeMessage(message: String) {
        mainHandler.post {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun bindViews() {
        rootContainer = findViewById(R.id.rootContainer)
        nativeShell = findViewById(R.id.nativeShell)
        appHeader = findViewById(R.id.appHeader)
        headerBackButton = findViewById(R.id.headerBackButton)
        headerSettingsButton = findViewById(R.id.headerSettingsButton)
        headerTitleText = findViewById(R.id.headerTitleText)
        headerSubtitleText = findViewById(R.id.headerSubtitleText)
        bottomNav = findViewById(R.id.bottomNav)
        navHomeButton = findViewById(R.id.navHomeButton)
        navLessonsButton = findViewById(R.id.navLessonsButton)
        navProgressButton = findViewById(R.id.navProgressButton)
        navSettingsButton = findViewById(R.id.navSettingsButton)
        offlineContainer = findViewById(R.id.offlineContainer)
        offlineTitleText = findViewById(R.id.offlineTitleText)
        offlineBodyText = findViewById(R.id.offlineBodyText)
        offlineRetryButton = findViewById(R.id.offlineRetryButton)
        offlineSettingsButton = findViewById(R.id.offlineSettingsButton)
        settingsOverlay = findViewById(R.id.settingsOverlay)
        settingsSheet = findViewById(R.id.settingsSheet)
        settingsCloseButton = findViewById(R.id.settingsCloseButton)
        settingsIssueText = findViewById(R.id.settingsIssueText)
        serverUrlInput = findViewById(R.id.serverUrlInput)
        saveServerButton = findViewById(R.id.saveServerButton)
        resetServerButton = findViewById(R.id.resetServerButton)
        paymentButton = findViewById(R.id.paymentButton)
        subscribeButton = findViewById(R.id.subscribeButton)
        checkVersionButton = findViewById(R.id.checkVersionButton)
        brandButton = findViewById(R.id.brandButton)
        versionValueText = findViewById(R.id.versionValueText)
        versionStatusText = findViewById(R.id.versionStatusText)
        splashOverlay = findViewById(R.id.splashOverlay)
        splashContent = findViewById(R.id.splashContent)
        splashHalo = findViewById(R.id.splashHalo)
        splashPlate = findViewById(R.id.splashPlate)
        splashLogo = findViewById(R.id.splashLogo)
        splashTitle = findViewById(R.id.splashTitle)
        splashSubtitle = findViewById(R.id.splashSubtitle)
    }

    private fun configureNavigation() {
        headerBackButton.setOnClickListener { handleHeaderBack() }
        headerSettingsButton.setOnClickListener { openSettingsOverlay() }

        navHomeButton.setOnClickListener { showHome() }
        navLessonsButton.setOnClickListener { showLessons() }
        navProgressButton.setOnClickListener { showProgress() }
        navSettingsButton.setOnClickListener { showSettings() }
    }

    private fun configureBackHandling() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    settingsOverlay.visibility == View.VISIBLE -> closeSettingsOverlay()
                    supportFragmentManager.backStackEntryCount > 0 -> handleHeaderBack()
                    currentScreen != Screen.HOME && sessionStore.hasSession() -> showHome()
                    else -> {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        // The activity may only move to the background, so back must work on return.
                        isEnabled = true
                    }
                }
            }
        })
    }

    private fun configureOfflineMode() {
        offlineRetryButton.setOnClickListener { launchNativeShell() }
        offlineSettingsButton.setOnClickListener { openSettingsOverlay() }
        showOfflineMode(false)
    }

    private fun configureSettingsOverlay() {
        settingsOverlay.setOnClickListener { closeSettingsOverlay() }
        settingsSheet.setOnClickListener { }
        settingsCloseButton.setOnClickListener { closeSettingsOverlay() }
        saveServerButton.setOnClickListener { saveAndReloadServerUrl() }
        resetServerButton.setOnClickListener { resetServerUrl() }
        paymentButton.setOnClickListener { openPaymentSupport() }
        subscribeButton.setOnClickListener { openSubscriptionSupport() }
        brandButton.setOnClickListener { openBrandSite() }
        checkVersionButton.setOnClickListener { refreshVersionInfo(checkedNow = true) }
        serverUrlInput.setText(resolvedAppUrl)
        refreshIssueCopy()
    }

    private fun configureWindowInsets() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            nativeShell.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )
            offlineContainer.setPadding(
                systemBars.left + 24,
                systemBars.top + 24,
                systemBars.right + 24,
                systemBars.bottom + 24
            )
            settingsOverlay.setPadding(
                systemBars.left + 20,
                systemBars.top + 20,
                systemBars.right + 20,
                systemBars.bottom + 20
            )
            splashContent.setPadding(
                systemBars.left + 32,
                systemBars.top + 24,
                systemBars.right + 32,
                systemBars.bottom + 48
            )
            insets
        }
    }

    private fun startSplashAnimations() {
        val easeOut = PathInterpolator(0.20f, 0.90f, 0.25f, 1.00f)
        val easeInOut = PathInterpolator(0.42f, 0.0f, 0.20f, 1.0f)

        splashHalo.alpha = 0f
        splashHalo.scaleX = 0.82f
        splashHalo.scaleY = 0.82f

        splashPlate.alpha = 0f
        splashPlate.scaleX = 0.9f
        splashPlate.scaleY = 0.9f
        splashPlate.translationY = 18f

        splashLogo.alpha = 0f
        splashLogo.scaleX = 0.84f
        splashLogo.scaleY = 0.84f
        splashLogo.translationY = 26f

        splashTitle.alpha = 0f
        splashTitle.translationY = 24f
        splashSubtitle.alpha = 0f
        splashSubtitle.translationY = 24f

        val haloGrowX = ObjectAnimator.ofFloat(splashHalo, View.SCALE_X, 0.82f, 1.04f).apply {
            duration = 2400
            startDelay = 120
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = easeInOut
        }
        val haloGrowY = ObjectAnimator.ofFloat(splashHalo, View.SCALE_Y, 0.82f, 1.04f).apply {
            duration = 2400
            startDelay = 120
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = easeInOut
        }
        val haloFade = ObjectAnimator.ofFloat(splashHalo, View.ALPHA, 0.18f, 0.50f).apply {
            duration = 2400
            startDelay = 120
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = easeInOut
        }

        val plateAnimator = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(splashPlate, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(splashPlate, View.SCALE_X, 0.9f, 1f),
                ObjectAnimator.ofFloat(splashPlate, View.SCALE_Y, 0.9f, 1f),
                ObjectAnimator.ofFloat(splashPlate, View.TRANSLATION_Y, 18f, 0f)
            )
            duration = 720
            interpolator = easeOut
        }

        val logoAnimator = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(splashLogo, View.SCALE_X, 0.84f, 1.02f, 1f),
                ObjectAnimator.ofFloat(splashLogo, View.SCALE_Y, 0.84f, 1.02f, 1f),
                ObjectAnimator.ofFloat(splashLogo, View.TRANSLATION_Y, 26f, -6f, 0f),
                ObjectAnimator.ofFloat(splashLogo, View.ALPHA, 0f, 1f)
            )
            duration = 880
            startDelay = 90
            interpolator = easeOut
        }

        val textAnimator = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(splashTitle, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(splashTitle, View.TRANSLATION_Y, 24f, 0f),
                ObjectAnimator.ofFloat(splashSubtitle, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(splashSubtitle, View.TRANSLATION_Y, 24f, 0f)
            )
            duration = 640
            startDelay = 260
            interpolator = easeOut
        }

        splashAnimators.addAll(listOf(haloGrowX, haloGrowY, haloFade, plateAnimator, logoAnimator, textAnimator))
        haloGrowX.start()
        haloGrowY.start()
        haloFade.start()
        plateAnimator.start()
        logoAnimator.start()
        textAnimator.start()
    }

    private fun dismissSplash() {
        if (splashDismissed) {
            return
        }
        splashDismissed = true
        mainHandler.removeCallbacks(forceDismissSplash)
        clearSplashAnimators()

        val shownShell = when {
            nativeShell.visibility == View.VISIBLE -> nativeShell
            offlineContainer.visibility == View.VISIBLE -> offlineContainer
            else -> null
        }

        val animators = mutableListOf<Animator>(
            ObjectAnimator.ofFloat(splashOverlay, View.ALPHA, 1f, 0f),
            ObjectAnimator.ofFloat(splashOverlay, View.TRANSLATION_Y, 0f, -14f),
            ObjectAnimator.ofFloat(splashLogo, View.SCALE_X, splashLogo.scaleX, 1.05f),
            ObjectAnimator.ofFloat(splashLogo, View.SCALE_Y, splashLogo.scaleY, 1.05f),
            ObjectAnimator.ofFloat(splashTitle, View.ALPHA, splashTitle.alpha, 0f),
            ObjectAnimator.ofFloat(splashSubtitle, View.ALPHA, splashSubtitle.alpha, 0f)
        )

        if (shownShell != null) {
            animators.add(ObjectAnimator.ofFloat(shownShell, View.ALPHA, shownShell.alpha, 1f))
        }

        AnimatorSet().apply {
            playTogether(animators)
            duration = 320
            interpolator = PathInterpolator(0.30f, 0.0f, 0.20f, 1.0f)
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) = Unit
                override fun onAnimationRepeat(animation: Animator) = Unit
                override fun onAnimationCancel(animation: Animator) = Unit

                override fun onAnimationEnd(animation: Animator) {
                    splashOverlay.visibility = View.GONE
                    splashOverlay.translationY = 0f
                }
            })
            start()
        }
    }

    private fun clearSplashAnimators() {
        splashAnimators.forEach { it.cancel() }
        splashAnimators.clear()
    }

    private fun launchNativeShell() {
        lastLoadError = null
        refreshIssueCopy()
        showNativeShell()
        if (sessionStore.hasSession()) {
            showHome()
        } else {
            showLogin()
        }
        refreshVersionInfo(checkedNow = false)
        dismissSplash()
    }

    private fun showLogin() {
        showRootScreen(LoginFragment(), Screen.LOGIN)
    }

    private fun showRootScreen(fragment: Fragment, screen: Screen) {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment, screen.name)
            .commit()
        currentScreen = screen
        if (nativeShell.visibility == View.VISIBLE && splashDismissed) {
            nativeShell.alpha = 1f
        }
        syncChrome()
    }

    private fun syncChrome() {
        when (currentScreen) {
            Screen.LOGIN -> {
                headerTitleText.text = getString(R.string.app_name)
                headerSubtitleText.visibility = View.VISIBLE
                headerSubtitleText.text = getString(R.string.native_header_login_subtitle)
                headerBackButton.visibility = View.GONE
                headerSettingsButton.visibility = View.VISIBLE
                headerSettingsButton.setImageResource(R.drawable.ic_nav_profile)
                headerSettingsButton.contentDescription = getString(R.string.settings_open)
                headerSettingsButton.setOnClickListener { openSettingsOverlay() }
                bottomNav.visibility = View.GONE
            }
            Screen.HOME -> {
                headerTitleText.text = getString(R.string.app_name)
                headerSubtitleText.visibility = View.GONE
                headerBackButton.visibility = View.GONE
                headerSettingsButton.visibility = View.VISIBLE
                headerSettingsButton.setImageResource(R.drawable.ic_avatar_head)
                headerSettingsButton.contentDescription = getString(R.string.native_open_profile)
                headerSettingsButton.setOnClickListener { showSettings() }
                bottomNav.visibility = View.VISIBLE
            }
            Screen.LESSONS -> {
                headerTitleText.text = getString(R.string.app_name)
                headerSubtitleText.visibility = View.GONE
                headerBackButton.visibility = View.GONE
                headerSettingsButton.visibility = View.VISIBLE
                headerSettingsButton.setImageResource(R.drawable.ic_avatar_head)
                headerSettingsButton.contentDescription = getString(R.string.native_open_profile)
                headerSettingsButton.setOnClickListener { showSettings() }
                bottomNav.visibility = View.VISIBLE
            }
            Screen.PROGRESS -> {
                headerTitleText.text = getString(R.string.app_name)
                headerSubtitleText.visibility = View.GONE
                headerBackButton.visibility = View.GONE
                headerSettingsButton.visibility = View.VISIBLE
                headerSettingsButton.setImageResource(R.drawable.ic_avatar_head)
                headerSettingsButton.contentDescription = getString(R.string.native_open_profile)
                headerSettingsButton.setOnClickListener { showSettings() }
                bottomNav.visibility = View.VISIBLE
            }
            Screen.SETTINGS -> {
                headerTitleText.text = getString(R.string.app_name)
                headerSubtitleText.visibility = View.GONE
                headerBackButton.visibility = View.GONE
                headerSettingsButton.visibility = View.VISIBLE
                headerSettingsButton.setImageResource(R.drawable.ic_avatar_head)
                headerSettingsButton.contentDescription = getString(R.string.native_open_profile)
                headerSettingsButton.setOnClickListener { showSettings() }
                bottomNav.visibility = View.VISIBLE
            }
            Screen.EDIT_PROFILE -> {
                headerTitleText.text = getString(R.string.native_edit_profile_title)
                headerSubtitleText.visibility = View.VISIBLE
                headerSubtitleText.text = getString(R.string.native_edit_profile_header_subtitle)
                headerBackButton.visibility = View.VISIBLE
                headerSettingsButton.visibility = View.GONE
                bottomNav.visibility = View.GONE
            }
            Screen.LESSON_PLAYER -> {
                headerTitleText.text = getString(R.string.app_name)
                headerSubtitleText.visibility = View.VISIBLE
                headerSubtitleText.text = getString(R.string.native_header_lesson_subtitle)
                headerBackButton.visibility = View.VISIBLE
                headerSettingsButton.visibility = View.GONE
                bottomNav.visibility = View.GONE
            }
        }
        updateNavSelection()
    }

    private fun updateNavSelection() {
        val homeActive = currentScreen == Screen.HOME
        val lessonsActive = currentScreen == Screen.LESSONS
        val progressActive = currentScreen == Screen.PROGRESS
        val settingsActive = currentScreen == Screen.SETTINGS
        navHomeButton.setBackgroundResource(if (homeActive) R.drawable.native_nav_button_active_background else R.drawable.native_nav_button_background)
        navLessonsButton.setBackgroundResource(if (lessonsActive) R.drawable.native_nav_button_active_background else R.drawable.native_nav_button_background)
        navProgressButton.setBackgroundResource(if (progressActive) R.drawable.native_nav_button_active_background else R.drawable.native_nav_button_background)
        navSettingsButton.setBackgroundResource(if (settingsActive) R.drawable.native_nav_button_active_background else R.drawable.native_nav_button_background)

        applyNavButtonState(navHomeButton, R.drawable.ic_nav_home, homeActive)
        applyNavButtonState(navLessonsButton, R.drawable.ic_nav_lessons, lessonsActive)
        applyNavButtonState(navProgressButton, R.drawable.ic_nav_progress, progressActive)
        applyNavButtonState(navSettingsButton, R.drawable.ic_nav_profile, settingsActive)
    }

    private fun applyNavButtonState(button: Button, iconRes: Int, selected: Boolean) {
        val icon = ContextCompat.getDrawable(this, iconRes)?.mutate()
        icon?.setColorFilter(
            getColor(if (selected) android.R.color.white else R.color.nd_ink),
            PorterDuff.Mode.SRC_IN
        )
        button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null)
        button.compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.native_nav_icon_padding)
        button.setTextColor(getColor(if (selected) android.R.color.white else R.color.nd_ink))
    }

    private fun handleHeaderBack() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            currentScreen = returnScreenAfterDetail
            syncChrome()
        }
    }

    private fun showNativeShell() {
        showOfflineMode(false)
        nativeShell.visibility = View.VISIBLE
        nativeShell.alpha = if (splashDismissed) 1f else 0f
    }

    private fun showOfflineMode(show: Boolean, reason: String? = null) {
        if (!show) {
            offlineContainer.visibility = View.GONE
            return
        }

        nativeShell.visibility = View.GONE
        offlineContainer.visibility = View.VISIBLE
        offlineContainer.alpha = if (splashDismissed) 1f else 0f
        offlineTitleText.text = getString(R.string.offline_title)
        offlineBodyText.text = if (reason.isNullOrBlank()) {
            getString(R.string.offline_body_default)
        } else {
            getString(R.string.offline_body, resolvedAppUrl, reason)
        }
        lastLoadError = reason
        refreshIssueCopy()
    }

    private fun openSettingsOverlay() {
        refreshIssueCopy()
        refreshVersionInfo(checkedNow = false)
        serverUrlInput.setText(resolvedAppUrl)
        settingsOverlay.alpha = 0f
        settingsSheet.translationY = 36f
        settingsOverlay.visibility = View.VISIBLE
        settingsOverlay.animate().alpha(1f).setDuration(180).start()
        settingsSheet.animate().translationY(0f).setDuration(220).start()
    }

    private fun closeSettingsOverlay() {
        settingsOverlay.animate()
            .alpha(0f)
            .setDuration(160)
            .withEndAction {
                settingsOverlay.visibility = View.GONE
                settingsOverlay.alpha = 1f
                settingsSheet.translationY = 0f
            }
            .start()
    }

    private fun saveAndReloadServerUrl() {
        val candidate = serverUrlInput.text?.toString()?.trim().orEmpty()
        if (!URLUtil.isNetworkUrl(candidate) || !(candidate.startsWith("http://") || candidate.startsWith("https://"))) {
            Toast.makeText(this, R.string.settings_invalid_url, Toast.LENGTH_SHORT).show()
            return
        }
        resolvedAppUrl = candidate.trimEnd('/')
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString(PREF_SERVER_URL, resolvedAppUrl)
            .apply()
        closeSettingsOverlay()
        splashDismissed = false
        splashOverlay.visibility = View.VISIBLE
        splashOverlay.alpha = 1f
        splashOverlay.translationY = 0f
        nativeShell.alpha = 0f
        offlineContainer.alpha = 0f
        launchNativeShell()
    }

    private fun resetServerUrl() {
        val sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        sharedPreferences.edit().remove(PREF_SERVER_URL).apply()
        resolvedAppUrl = "https://api.learning.example"
        serverUrlInput.setText(resolvedAppUrl)
        closeSettingsOverlay()
        splashDismissed = false
        splashOverlay.visibility = View.VISIBLE
        splashOverlay.alpha = 1f
        splashOverlay.translationY = 0f
        nativeShell.alpha = 0f
        offlineContainer.alpha = 0f
        launchNativeShell()
    }

    private fun refreshIssueCopy() {
        if (lastLoadError.isNullOrBlank()) {
            settingsIssueText.visibility = View.GONE
        } else {
            settingsIssueText.visibility = View.VISIBLE
            settingsIssueText.text = getString(R.string.settings_issue_message, lastLoadError)
        }
    }

    private fun refreshVersionInfo(checkedNow: Boolean) {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val versionName = packageInfo.versionName ?: "debug"
        val versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)

        versionValueText.text = "$versionName ($versionCode)"
        val base = if (lastLoadError.isNullOrBlank()) {
            getString(R.string.settings_version_status_ok)
        } else {
            getString(R.string.settings_version_status_error)
        }
        versionStatusText.text = if (checkedNow) {
            "$base\n${getString(R.string.settings_version_checked_now)}"
        } else {
            base
        }
    }

    private fun getConfiguredServerUrl(): String {
        val sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val stored = sharedPreferences.getString(PREF_SERVER_URL, null)?.trim()
        return if (stored.isNullOrBlank()) "https://api.learning.example" else stored.trimEnd('/')
    }

    private fun buildWhatsAppUrl(message: String): String {
        val encoded = Uri.encode(message)
        return WHATSAPP_BASE_URL + encoded
    }

    private fun openExternalUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.settings_missing_browser, Toast.LENGTH_SHORT).show()
        }
    }

    private enum class Screen {
        LOGIN,
        HOME,
        LESSONS,
        PROGRESS,
        SETTINGS,
        EDIT_PROFILE,
        LESSON_PLAYER
    }
}
