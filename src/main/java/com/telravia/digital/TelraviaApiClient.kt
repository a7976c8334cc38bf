/*
 * Wraps a JSON-over-HTTP learning API. Each public method builds a path and an optional JSON body,
 * sends it through the single private request helper, and turns the returned text into Native*
 * models with the parse helpers. request reads the base URL from baseUrlProvider on every call, so
 * a changed address applies to the next request. For authorized calls it takes a bearer token from
 * sessionStore. Transport and HTTP failures come out as ApiException, but JSON or date parse
 * failures in the parse helpers are not wrapped. getLessonCatalog builds a catalog from getLessons
 * and hasAccess when the server answers 404.
 */
package com.telravia.digital

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no mutable state of its own. Every call blocks the calling thread on HttpURLConnection
 * until the response is read or a timeout fires.
 */
class TelraviaApiClient(
    private val baseUrlProvider: () -> String,
    private val sessionStore: SessionStore,
) {
    /**
     * Sent without an Authorization header. The reply must carry id, displayName, grade and
     * createdAt, or parseStudentProfile throws a JSONException instead of an ApiException.
     */
    fun createStudent(displayName: String, grade: Int, pin: String): NativeStudentProfile {
        val body = JSONObject()
            .put("displayName", displayName)
            .put("grade", grade)
            .put("pin", pin)
        val response = request(
            path = "/api/students",
            method = "POST",
            body = body,
            authorized = false,
        )

        return parseStudentProfile(JSONObject(response))
    }

    /**
     * studentId is placed into the path as given, with no URL encoding.
     */
    fun getStudentProfile(studentId: String): NativeStudentProfile {
        val response = request("/api/students/$studentId/profile", authorized = true)
        return parseStudentProfile(JSONObject(response))
    }

    fun updateStudentProfile(
        studentId: String,
        displayName: String,
        grade: Int,
        preferredLanguage: String,
    ): NativeStudentProfile {
        val response = request(
            path = "/api/students/$studentId",
            method = "PUT",
            body = JSONObject()
                .put("displayName", displayName)
                .put("grade", grade)
                .put("preferredLanguage", preferredLanguage),
            authorized = true,
        )
        return parseStudentProfile(JSONObject(response))
    }

    /**
     * Returns the session but does not write its token into sessionStore, so later authorized
     * calls only work once something else stores it.
     */
    fun loginLearner(studentId: String, pin: String): NativeAuthenticatedSession {
        val response = request(
            path = "/api/auth/learner/login",
            method = "POST",
            body = JSONObject()
                .put("studentId", studentId)
                .put("pin", pin),
            authorized = false,
        )

        return parseAuthenticatedSession(JSONObject(response))
    }

    fun currentSession(): NativeSessionProfile {
        val response = request("/api/auth/me", authorized = true)
        return parseSessionProfile(JSONObject(response))
    }

    /**
     * The response body is ignored, and sessionStore is left untouched here.
     */
    fun logout() {
        request(
            path = "/api/auth/logout",
            method = "POST",
            body = null,
            authorized = true,
        )
    }

    /**
     * Sent without a token. sortedBy is stable, so lessons with equal sortOrder keep server order,
     * and a missing sortOrder reads as 0 and sorts first.
     */
    fun getLessons(grade: Int): List<NativeLesson> {
        val response = request("/api/lessons/grade/$grade")
        val array = JSONArray(response)
        return (0 until array.length()).map { index ->
            parseLesson(array.getJSONObject(index))
        }.sortedBy { it.sortOrder }
    }

    fun getLessonCatalog(grade: Int): NativeLessonCatalog {
        return try {
            val response = request("/api/lessons/grade/$grade/catalog", authorized = true)
            parseLessonCatalog(JSONObject(response))
        } catch (error: ApiException) {
            // Without a catalog from the server, build one from the lesson list.
            if (error.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // The fallback makes further requests, and any ApiException they raise reaches the
                // caller.
                synthesizeLessonCatalog(grade)
            } else {
                // Only 404 triggers the fallback; 401, 500 and transport errors (null status) are
                // rethrown.
                throw error
            }
        }
    }

    fun getProgress(studentId: String): List<NativeLessonProgress> {
        val response = request("/api/students/$studentId/progress", authorized = true)
        val array = JSONArray(response)
        return (0 until array.length()).map { index ->
            parseLessonProgress(array.getJSONObject(index))
        }
    }

    /**
     * scorePercent is sent as given, with no range check here.
     */
    fun recordProgress(studentId: String, lessonId: Int, completed: Boolean, scorePercent: Int) {
        val body = JSONObject()
            .put("lessonId", lessonId)
            .put("completed", completed)
            .put("scorePercent", scorePercent)
        request("/api/students/$studentId/progress", method = "POST", body = body, authorized = true)
    }

    fun hasAccess(studentId: String): Boolean {
        val response = request("/api/vouchers/access/$studentId", authorized = true)
        // Any body other than the word true fails this test, so " TRUE\n" gives true while
        // "false", "1" or a JSON object give false.
        return response.trim().equals("true", ignoreCase = true)
    }

    fun redeemVoucher(studentId: String, code: String): NativeVoucherRedemption {
        val response = request(
            path = "/api/vouchers/redeem",
            method = "POST",
            body = JSONObject()
                .put("studentId", studentId)
                .put("code", code),
            authorized = true,
        )

        val json = JSONObject(response)
        // A missing success flag reads as false, and a blank, missing or JSON null message or
        // accessUntil becomes null rather than an empty string, the text null or a parse error.
        return NativeVoucherRedemption(
            success = json.optBoolean("success"),
            message = json.optTextOrNull("message"),
            accessUntilEpochMillis = json.optTextOrNull("accessUntil")?.toEpochMillis(),
        )
    }

    /**
     * Returns the raw response text for any 2xx status and throws ApiException for everything
     * else.
     */
    private fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        authorized: Boolean = false,
    ): String {
        val baseUrl = baseUrlProvider().trimEnd('/')
        val connection = try {
            (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Timeouts are in milliseconds: 4 seconds to connect, 6 seconds between reads.
                connectTimeout = 4000
                readTimeout = 6000
                instanceFollowRedirects = true
                doInput = true
                if (authorized) {
                    // A missing or blank token fails with status 401 before any bytes are sent,
                    // because openConnection has not connected yet.
                    val accessToken = sessionStore.accessToken()?.takeIf { it.isNotBlank() } ?: throw ApiException(
                        message = "You need to sign in again.",
                        statusCode = HttpURLConnection.HTTP_UNAUTHORIZED,
                    )
                    setRequestProperty("Authorization", "Bearer $accessToken")
                }
                if (body != null) {
                    // Without doOutput, asking for outputStream below would throw.
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
        } catch (error: ApiException) {
            // The sign-in ApiException is rethrown unchanged, so it keeps its 401 status instead
            // of being replaced by a generic message below.
            throw error
        } catch (error: UnknownHostException) {
            // UnknownHostException is an IOException, so it must be caught before the broader
            // IOException clause to get its own message.
            throw ApiException("Could not find the learning server. Check the API address in settings.", null)
        } catch (error: IOException) {
            throw ApiException("Could not open the learning server. Check the API address in settings and try again.", null)
        }

        try {
            if (body != null) {
                // Writing the body opens the connection, so DNS and connect errors can surface
                // here as well as at responseCode.
                connection.outputStream.writer(Charsets.UTF_8).buffered().use { writer ->
                    writer.write(body.toString())
                }
            }

            val statusCode = connection.responseCode
            // errorStream can be null when the server sends no error body; readTextSafely turns
            // that into "".
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream.readTextSafely()

            if (statusCode !in 200..299) {
                // HTTP failures keep their status code, which getLessonCatalog relies on to spot
                // 404.
                throw ApiException(parseErrorMessage(statusCode, text), statusCode)
            }

            return text
        } catch (error: ApiException) {
            throw error
        } catch (error: UnknownHostException) {
            // Network failures carry a null status code. The specific IOException subclasses are
            // listed before IOException so each keeps its own message.
            throw ApiException("Could not find the learning server. Check the API address in settings.", null)
        } catch (error: ConnectException) {
            throw ApiException("Could not reach the learning API. Check the API address in settings and try again.", null)
        } catch (error: SocketTimeoutException) {
            throw ApiException("The learning server took too long to respond. Please try again.", null)
        } catch (error: IOException) {
            throw ApiException("Could not talk to the learning server. Please try again.", null)
        } finally {
            // Runs on success and on every failure path, releasing the connection after each call.
            connection.disconnect()
        }
    }

    /**
     * Looks for message, then detail, then title in a JSON error body. A body that is not JSON, or
     * has none of these keys, gives an empty candidate.
     */
    private fun parseErrorMessage(statusCode: Int, responseBody: String): String {
        if (responseBody.isBlank()) {
            return fallbackErrorMessage(statusCode)
        }

        val candidate = runCatching {
            val json = JSONObject(responseBody)
            when {
                json.has("message") -> json.getString("message")
                json.has("detail") -> json.getString("detail")
                json.has("title") -> json.getString("title")
                else -> null
            }
        }.getOrNull()?.trim().orEmpty()

        // Rejects text that looks like server diagnostics, stack traces or HTML. For example,
        // "Null reference at Foo.Bar()" contains " at " and falls back to the generic text, as
        // does any ordinary message containing that word.
        return if (
            candidate.isBlank() ||
            candidate.contains("Microsoft.AspNetCore.Diagnostics", ignoreCase = true) ||
            candidate.contains("System.", ignoreCase = true) ||
            candidate.contains(" at ", ignoreCase = true) ||
            candidate.contains("<html", ignoreCase = true)
        ) {
            fallbackErrorMessage(statusCode)
        } else {
            candidate
        }
    }

    /**
     * Used when the body is blank or rejected. A 401 here reads as a bad learner ID or PIN even
     * when the cause is an expired token.
     */
    private fun fallbackErrorMessage(statusCode: Int): String {
        return when (statusCode) {
            HttpURLConnection.HTTP_BAD_REQUEST -> "Please check the form details and try again."
            HttpURLConnection.HTTP_UNAUTHORIZED -> "Your learner ID or PIN was not accepted."
            HttpURLConnection.HTTP_FORBIDDEN -> "This action is not allowed for this account."
            HttpURLConnection.HTTP_NOT_FOUND -> "That item could not be found on the server."
            in 500..599 -> "The learning server ran into a problem. Please try again shortly."
            else -> "Request failed. Please try again."
        }
    }

    /**
     * getString throws JSONException when a required key is missing. isNull is true for both a
     * JSON null and an absent grade, so either gives a null grade.
     */
    private fun parseAuthenticatedSession(json: JSONObject): NativeAuthenticatedSession {
        return NativeAuthenticatedSession(
            sessionId = json.getString("sessionId"),
            accessToken = json.getString("accessToken"),
            subjectId = json.getString("subjectId"),
            displayName = json.getString("displayName"),
            subjectType = json.getString("subjectType").toNativeSubjectType(),
            grade = if (json.isNull("grade")) null else json.optInt("grade"),
            expiresAtEpochMillis = json.getString("expiresAt").toEpochMillis(),
        )
    }

    private fun parseSessionProfile(json: JSONObject): NativeSessionProfile {
        return NativeSessionProfile(
            sessionId = json.getString("sessionId"),
            subjectId = json.getString("subjectId"),
            displayName = json.getString("displayName"),
            subjectType = json.getString("subjectType").toNativeSubjectType(),
            grade = if (json.isNull("grade")) null else json.optInt("grade"),
            createdAtEpochMillis = json.getString("createdAt").toEpochMillis(),
            expiresAtEpochMillis = json.getString("expiresAt").toEpochMillis(),
            lastSeenAtEpochMillis = json.optTextOrNull("lastSeenAt")?.toEpochMillis(),
        )
    }

    /**
     * The server's createdAt is stored as createdAtEpochMillis. A blank, missing or JSON null
     * preferredLanguage becomes null.
     */
    private fun parseStudentProfile(json: JSONObject): NativeStudentProfile {
        return NativeStudentProfile(
            id = json.getString("id"),
            displayName = json.getString("displayName"),
            grade = json.getInt("grade"),
            preferredLanguage = json.optTextOrNull("preferredLanguage"),
            createdAtEpochMillis = json.getString("createdAt").toEpochMillis(),
        )
    }

    private fun parseLesson(json: JSONObject): NativeLesson {
        // A lesson with no activities array gets an empty activity list.
        val activitiesJson = json.optJSONArray("activities") ?: JSONArray()

        return NativeLesson(
            id = json.getInt("id"),
            title = json.getString("title"),
            subject = json.getString("subject"),
            grade = json.getInt("grade"),
            hbcPillar = json.optString("hbcPillar"),
            isFree = json.optBoolean("isFree"),
            sortOrder = json.optInt("sortOrder"),
            activities = (0 until activitiesJson.length()).map { index ->
                val activity = activitiesJson.getJSONObject(index)
                NativeLessonActivity(
                    stepNumber = activity.optInt("stepNumber", index + 1),
                    type = activity.optString("type"),
                    content = activity.optString("content"),
                    backgroundImageUrl = activity.optString("backgroundImageUrl"),
                    audioUrl = activity.optString("audioUrl"),
                    correctAnswer = activity.optString("correctAnswer"),
                    options = activity.optJSONArray("options")?.toStringList().orEmpty(),
                )
            },
        )
    }

    /**
     * Counts and hasPaidAccess are taken from the server as sent and not recomputed from the
     * lesson list.
     */
    private fun parseLessonCatalog(json: JSONObject): NativeLessonCatalog {
        val lessonsJson = json.optJSONArray("lessons") ?: JSONArray()
        val assetUrlsJson = json.optJSONArray("assetUrls") ?: JSONArray()
        return NativeLessonCatalog(
            grade = json.optInt("grade"),
            hasPaidAccess = json.optBoolean("hasPaidAccess"),
            freeLessonCount = json.optInt("freeLessonCount"),
            accessibleLessonCount = json.optInt("accessibleLessonCount"),
            assetCount = json.optInt("assetCount"),
            assetUrls = assetUrlsJson.toStringList(),
            lessons = (0 until lessonsJson.length()).map { index ->
                val lesson = lessonsJson.getJSONObject(index)
                NativeLessonCatalogEntry(
                    id = lesson.getInt("id"),
                    title = lesson.getString("title"),
                    subject = lesson.getString("subject"),
                    grade = lesson.getInt("grade"),
                    isFree = lesson.optBoolean("isFree"),
                    isAccessible = lesson.optBoolean("isAccessible"),
                    sortOrder = lesson.optInt("sortOrder"),
                    assetCount = lesson.optInt("assetCount"),
                )
            }.sortedBy { it.sortOrder },
        )
    }

    private fun synthesizeLessonCatalog(grade: Int): NativeLessonCatalog {
        val lessons = getLessons(grade)
        // The stored session's subjectId is used as the student id. With no stored session,
        // hasAccess is not called and paid access counts as false.
        val studentId = sessionStore.currentSessionSnapshot()?.subjectId
        val hasPaidAccess = studentId?.let(::hasAccess) ?: false
        // Free lessons are always accessible; paid ones only with access.
        val accessibleLessons = lessons.filter { it.isFree || hasPaidAccess }
        // distinct keeps first-seen order, so two activities sharing one audio URL add a single
        // entry and assetCount counts it once.
        val assetUrls = accessibleLessons
            .flatMap { lesson ->
                lesson.activities.flatMap { activity ->
                    listOf(activity.backgroundImageUrl, activity.audioUrl)
                }
            }
            .filter { it.isNotBlank() }
            .distinct()

        return NativeLessonCatalog(
            grade = grade,
            hasPaidAccess = hasPaidAccess,
            freeLessonCount = lessons.count { it.isFree },
            accessibleLessonCount = accessibleLessons.size,
            assetCount = assetUrls.size,
            assetUrls = assetUrls,
            lessons = lessons.map { lesson ->
                NativeLessonCatalogEntry(
                    id = lesson.id,
                    title = lesson.title,
                    subject = lesson.subject,
                    grade = lesson.grade,
                    isFree = lesson.isFree,
                    isAccessible = lesson.isFree || hasPaidAccess,
                    sortOrder = lesson.sortOrder,
                    assetCount = lesson.activities.count {
                        // Counts activities with at least one asset, not URLs. An activity with
                        // both an image and audio adds 1, and inaccessible lessons are counted
                        // too.
                        it.backgroundImageUrl.isNotBlank() || it.audioUrl.isNotBlank()
                    },
                )
            },
        )
    }

    private fun parseLessonProgress(json: JSONObject): NativeLessonProgress {
        return NativeLessonProgress(
            id = json.optInt("id"),
            studentId = json.getString("studentId"),
            lessonId = json.getInt("lessonId"),
            completed = json.optBoolean("completed"),
            scorePercent = json.optInt("scorePercent"),
            lastAttemptAtEpochMillis = json.getString("lastAttemptAt").toEpochMillis(),
        )
    }

    /**
     * Reads every element in order; an empty array gives an empty list.
     */
    private fun JSONArray.toStringList(): List<String> {
        return (0 until length()).map { index -> getString(index) }
    }

    /**
     * A blank, missing or JSON null value gives null; optString alone turns JSON null into "null".
     */
    private fun JSONObject.optTextOrNull(key: String): String? {
        return if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
    }

    private fun String.toEpochMillis(): Long {
        // Throws DateTimeParseException for text Instant.parse rejects, such as a date-time
        // without a zone, and that exception is not wrapped in ApiException.
        return Instant.parse(this).toEpochMilli()
    }

    private fun String.toNativeSubjectType(): NativeSubjectType {
        // Locale.ROOT keeps the compare independent of device locale; under Turkish casing "admin"
        // would become "ADMİN" and miss. Any other value, including unknown types, maps to
        // LEARNER.
        return if (uppercase(Locale.ROOT) == "ADMIN") {
            NativeSubjectType.ADMIN
        } else {
            NativeSubjectType.LEARNER
        }
    }

    private fun InputStream?.readTextSafely(): String {
        if (this == null) {
            return ""
        }

        // The reader uses the platform default charset, and use closes the stream even if reading
        // fails.
        return BufferedReader(InputStreamReader(this)).use { reader -> reader.readText() }
    }
}
