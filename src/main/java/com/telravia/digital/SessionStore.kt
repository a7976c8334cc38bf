/*
 * Persists the authenticated session in a private SharedPreferences file, one key per field.
 * saveSession writes every field, including the access token. saveProfile rewrites the profile
 * fields but leaves the stored token as it is, and updateProfile edits only the name, grade and
 * language. currentSessionSnapshot rebuilds a session from these keys and returns null unless a
 * token, all required strings and a valid subject type are present. Writes use apply, so readers
 * see new values at once while the disk write finishes in the background.
 */
package com.telravia.digital

import android.content.Context
import android.content.SharedPreferences

class SessionStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveSession(session: NativeAuthenticatedSession) {
        prefs.edit()
            .putString(KEY_SESSION_ID, session.sessionId)
            .putString(KEY_ACCESS_TOKEN, session.accessToken)
            .putString(KEY_SUBJECT_ID, session.subjectId)
            .putString(KEY_DISPLAY_NAME, session.displayName)
            .putString(KEY_SUBJECT_TYPE, session.subjectType.name)
            .putInt(KEY_GRADE, session.grade ?: -1)
            .putLong(KEY_EXPIRES_AT, session.expiresAtEpochMillis)
            .apply()
    }

    fun saveProfile(profile: NativeSessionProfile) {
        prefs.edit()
            .putString(KEY_SESSION_ID, profile.sessionId)
            .putString(KEY_SUBJECT_ID, profile.subjectId)
            .putString(KEY_DISPLAY_NAME, profile.displayName)
            .putString(KEY_SUBJECT_TYPE, profile.subjectType.name)
            .putInt(KEY_GRADE, profile.grade ?: -1)
            .putLong(KEY_EXPIRES_AT, profile.expiresAtEpochMillis)
            .apply()
    }

    fun accessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    /**
     * Returns DEFAULT_LANGUAGE until updateProfile has stored a preference.
     */
    fun preferredLanguage(): String = prefs.getString(KEY_PREFERRED_LANGUAGE, DEFAULT_LANGUAGE) ?: DEFAULT_LANGUAGE

    /**
     * A token that is empty or only whitespace counts as no session here.
     */
    fun hasSession(): Boolean = !accessToken().isNullOrBlank()

    fun currentSessionSnapshot(): NativeAuthenticatedSession? {
        // Any one missing field makes the whole snapshot null; for example, a profile saved
        // without a token is never returned.
        val token = accessToken() ?: return null
        val sessionId = prefs.getString(KEY_SESSION_ID, null) ?: return null
        val subjectId = prefs.getString(KEY_SUBJECT_ID, null) ?: return null
        val displayName = prefs.getString(KEY_DISPLAY_NAME, null) ?: return null
        val subjectType = prefs.getString(KEY_SUBJECT_TYPE, null)?.toSubjectTypeOrNull() ?: return null
        // A negative stored grade means no grade
        val grade = prefs.getInt(KEY_GRADE, -1).takeIf { it >= 0 }
        return NativeAuthenticatedSession(
            sessionId = sessionId,
            accessToken = token,
            subjectId = subjectId,
            displayName = displayName,
            subjectType = subjectType,
            grade = grade,
            expiresAtEpochMillis = prefs.getLong(KEY_EXPIRES_AT, 0L)
        )
    }

    fun clear() {
        // Removes every key, including the preferred language, which then falls back to the
        // default.
        prefs.edit().clear().apply()
    }

    fun updateProfile(displayName: String, grade: Int, preferredLanguage: String) {
        prefs.edit()
            .putString(KEY_DISPLAY_NAME, displayName)
            .putInt(KEY_GRADE, grade)
            .putString(KEY_PREFERRED_LANGUAGE, preferredLanguage)
            .apply()
    }

    /**
     * A stored name that matches no enum constant yields null, which makes currentSessionSnapshot
     * return null.
     */
    private fun String.toSubjectTypeOrNull(): NativeSubjectType? = try {
        NativeSubjectType.valueOf(this)
    } catch (_: IllegalArgumentException) {
        null
    }

    companion object {
        private const val PREFS_NAME = "telravia.session"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_SUBJECT_ID = "subject_id"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_SUBJECT_TYPE = "subject_type"
        private const val KEY_GRADE = "grade"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val KEY_PREFERRED_LANGUAGE = "preferred_language"
        private const val DEFAULT_LANGUAGE = "English & Shona"
    }
}
