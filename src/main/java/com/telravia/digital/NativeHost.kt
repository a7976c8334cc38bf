/*
 * Contract for the component that hosts the native screens. It exposes the shared session, API,
 * cache and asset-sync services, and handles navigation, support-page openers, login and logout
 * events, and messages.
 */
package com.telravia.digital

interface NativeHost {
    val sessionStore: SessionStore
    val apiClient: TelraviaApiClient
    val localContentCache: LocalContentCache
    val assetSyncManager: AssetSyncManager

    fun openLessonPlayer(lesson: NativeLesson)
    fun openEditProfile()
    fun openConnectionSettings()
    fun openSubscriptionSupport()
    fun openPaymentSupport()
    fun openBrandSite()
    fun onAuthenticated(session: NativeAuthenticatedSession)
    fun onLoggedOut()
    fun showHome()
    fun showLessons()
    fun showProgress()
    fun showSettings()
    fun showNativeMessage(message: String)
}
