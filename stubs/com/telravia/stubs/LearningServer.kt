/*
 * Replacement of the learning server, for running and testing the app; not the real server.
 * It answers the calls TelraviaApiClient makes over HTTP (the JDK's com.sun.net.httpserver),
 * keeps learners, sessions and progress in memory, reads its lessons from stubs/lessons.json and
 * serves the lesson images and audio from stubs/assets. It grants no paid access and refuses
 * every voucher.
 * Start: `mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.telravia.stubs.LearningServerKt -Dexec.args=8080`
 */
package com.telravia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Routes every request through handle. Paths under /assets/ go to serveAsset. Any other path first
 * has a non-blank body parsed as a JSON object, and then a branch is picked from the HTTP method
 * plus the first path segment after /api/. The profile, progress and voucher branches go through
 * learnerFor. It needs a live bearer token from login (sessionOf also refreshes lastSeenAt), and
 * it answers 403 when the path or body names another learner's ID. An HttpError becomes its own
 * status with a JSON message, while any other exception, such as a missing body or a non-numeric
 * grade, becomes a generic 400. The catalog counts a lesson as open when it is free or
 * hasPaidAccess is true, so a test subclass that overrides that method unlocks every lesson of the
 * grade and its assets. start must be called before any request is answered.
 */
open class LearningServer(port: Int = 0, private val dataDir: File = File("stubs")) {
    private class Learner(val id: String, var displayName: String, var grade: Int, val pin: String,
                          var preferredLanguage: String, val createdAt: Instant)

    private class Session(val id: String, val token: String, val learner: Learner, val createdAt: Instant,
                          val expiresAt: Instant, var lastSeenAt: Instant)

    private class HttpError(val status: Int, message: String) : Exception(message)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val learners = ConcurrentHashMap<String, Learner>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val progress = ConcurrentHashMap<String, MutableMap<Int, JSONObject>>()
    private val nextLearner = AtomicInteger(1000)
    private val nextProgressId = AtomicInteger(1)
    private val lessons: JSONArray = JSONArray(File(dataDir, "lessons.json").readText())

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Paid access for a learner: none here. Only a test may answer otherwise. */
    open fun hasPaidAccess(studentId: String): Boolean = false

    fun start(): LearningServer = apply {
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
    }

    fun stop() = server.stop(0)

    protected open fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.trimEnd('/')
            if (path.startsWith("/assets/")) return serveAsset(exchange, path)
            val body = exchange.requestBody.reader().readText().takeIf { it.isNotBlank() }?.let(::JSONObject)
            val parts = path.removePrefix("/api/").split('/')
            val reply: Any = when (exchange.requestMethod + " " + parts.first()) {
                "POST students" -> if (parts.size == 1) createStudent(body!!) else saveProgress(exchange, parts, body!!)
                "GET students" -> if (parts.getOrNull(2) == "profile") profileOf(learnerFor(exchange, parts[1]))
                    else progressOf(learnerFor(exchange, parts[1]))
                "PUT students" -> updateStudent(learnerFor(exchange, parts[1]), body!!)
                "POST auth" -> if (parts.getOrNull(1) == "logout") logout(exchange) else login(body!!)
                "GET auth" -> sessionJson(sessionOf(exchange))
                "GET lessons" -> if (parts.getOrNull(3) == "catalog") catalog(exchange, parts[2].toInt())
                    else JSONArray(lessonsOf(parts[2].toInt()))
                "GET vouchers" -> hasPaidAccess(learnerFor(exchange, parts[2]).id)
                "POST vouchers" -> redeem(exchange, body!!)
                else -> throw HttpError(404, "That item could not be found on the server.")
            }
            send(exchange, 200, reply.toString())
        } catch (error: HttpError) {
            send(exchange, error.status, JSONObject().put("message", error.message).toString())
        } catch (error: Exception) {
            send(exchange, 400, JSONObject().put("message", "Please check the form details and try again.").toString())
        }
    }

    private fun createStudent(body: JSONObject): JSONObject {
        val name = body.optString("displayName").trim()
        val grade = body.optInt("grade")
        val pin = body.optString("pin")
        if (name.isBlank() || grade !in 1..7 || !pin.matches(Regex("\\d{4}"))) {
            throw HttpError(400, "Enter a name, a grade from 1 to 7 and a 4-digit PIN.")
        }
        val learner = Learner("TL${nextLearner.incrementAndGet()}", name, grade, pin, "English & Shona", Instant.now())
        learners[learner.id] = learner
        return profileOf(learner)
    }

    private fun updateStudent(learner: Learner, body: JSONObject): JSONObject {
        val name = body.optString("displayName").trim()
        if (name.isBlank() || body.optInt("grade") !in 1..7) throw HttpError(400, "Enter a name and a grade from 1 to 7.")
        learner.displayName = name
        learner.grade = body.getInt("grade")
        learner.preferredLanguage = body.optString("preferredLanguage").ifBlank { learner.preferredLanguage }
        return profileOf(learner)
    }

    private fun profileOf(learner: Learner) = JSONObject()
        .put("id", learner.id).put("displayName", learner.displayName).put("grade", learner.grade)
        .put("preferredLanguage", learner.preferredLanguage).put("createdAt", learner.createdAt.toString())

    private fun login(body: JSONObject): JSONObject {
        val learner = learners[body.optString("studentId").trim()]
        if (learner == null || learner.pin != body.optString("pin")) {
            throw HttpError(401, "That learner ID and PIN do not match.")
        }
        val now = Instant.now()
        val session = Session(UUID.randomUUID().toString(), UUID.randomUUID().toString(), learner, now,
            now.plus(30, ChronoUnit.DAYS), now)
        sessions[session.token] = session
        return JSONObject().put("sessionId", session.id).put("accessToken", session.token)
            .put("subjectId", learner.id).put("displayName", learner.displayName).put("subjectType", "LEARNER")
            .put("grade", learner.grade).put("expiresAt", session.expiresAt.toString())
    }

    private fun logout(exchange: HttpExchange): String {
        sessions.remove(sessionOf(exchange).token)
        return ""
    }

    private fun sessionOf(exchange: HttpExchange): Session {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val session = token?.let { sessions[it] }?.takeIf { it.expiresAt.isAfter(Instant.now()) }
            ?: throw HttpError(401, "You need to sign in again.")
        session.lastSeenAt = Instant.now()
        return session
    }

    private fun sessionJson(session: Session) = JSONObject()
        .put("sessionId", session.id).put("subjectId", session.learner.id)
        .put("displayName", session.learner.displayName).put("subjectType", "LEARNER")
        .put("grade", session.learner.grade).put("createdAt", session.createdAt.toString())
        .put("expiresAt", session.expiresAt.toString()).put("lastSeenAt", session.lastSeenAt.toString())

    /** The signed-in learner, who may only reach their own records. */
    private fun learnerFor(exchange: HttpExchange, studentId: String): Learner {
        val learner = sessionOf(exchange).learner
        if (learner.id != studentId) throw HttpError(403, "This action is not allowed for this account.")
        return learner
    }

    private fun lessonsOf(grade: Int) =
        (0 until lessons.length()).map { lessons.getJSONObject(it) }.filter { it.getInt("grade") == grade }

    private fun assetsOf(lesson: JSONObject): List<String> {
        val activities = lesson.getJSONArray("activities")
        return (0 until activities.length()).map { activities.getJSONObject(it) }
            .flatMap { listOf(it.optString("backgroundImageUrl"), it.optString("audioUrl")) }
            .filter { it.isNotBlank() }
    }

    private fun catalog(exchange: HttpExchange, grade: Int): JSONObject {
        val paid = hasPaidAccess(sessionOf(exchange).learner.id)
        val gradeLessons = lessonsOf(grade)
        val open = gradeLessons.filter { paid || it.optBoolean("isFree") }
        val assetUrls = open.flatMap(::assetsOf).distinct()
        return JSONObject().put("grade", grade).put("hasPaidAccess", paid)
            .put("freeLessonCount", gradeLessons.count { it.optBoolean("isFree") })
            .put("accessibleLessonCount", open.size).put("assetCount", assetUrls.size)
            .put("assetUrls", JSONArray(assetUrls))
            .put("lessons", JSONArray(gradeLessons.map { lesson ->
                JSONObject().put("id", lesson.getInt("id")).put("title", lesson.getString("title"))
                    .put("subject", lesson.getString("subject")).put("grade", grade)
                    .put("isFree", lesson.optBoolean("isFree")).put("isAccessible", lesson in open)
                    .put("sortOrder", lesson.optInt("sortOrder")).put("assetCount", assetsOf(lesson).distinct().size)
            }))
    }

    private fun progressOf(learner: Learner) = JSONArray(progress[learner.id]?.values?.toList().orEmpty())

    private fun saveProgress(exchange: HttpExchange, parts: List<String>, body: JSONObject): JSONObject {
        val learner = learnerFor(exchange, parts[1])
        val lessonId = body.getInt("lessonId")
        val records = progress.getOrPut(learner.id) { ConcurrentHashMap() }
        val record = JSONObject().put("id", records[lessonId]?.getInt("id") ?: nextProgressId.getAndIncrement())
            .put("studentId", learner.id).put("lessonId", lessonId).put("completed", body.optBoolean("completed"))
            .put("scorePercent", body.optInt("scorePercent").coerceIn(0, 100))
            .put("lastAttemptAt", Instant.now().toString())
        records[lessonId] = record
        return record
    }

    private fun redeem(exchange: HttpExchange, body: JSONObject): JSONObject {
        learnerFor(exchange, body.optString("studentId"))
        if (body.optString("code").isBlank()) throw HttpError(400, "Enter a voucher code.")
        return JSONObject().put("success", false).put("message", "This voucher code was not accepted.")
    }

    private fun serveAsset(exchange: HttpExchange, path: String) {
        val root = File(dataDir, "assets").canonicalFile
        val file = File(root, path.removePrefix("/assets/")).canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) {
            return send(exchange, 404, JSONObject().put("message", "That item could not be found on the server.").toString())
        }
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.use { output -> file.inputStream().use { it.copyTo(output) } }
    }

    protected fun send(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (text.startsWith("{") || text.startsWith("[")) "application/json" else "text/plain")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }
}

/** Runs the replacement on the given port (default 8080) until the process is stopped. */
fun main(args: Array<String>) {
    val server = LearningServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Learning server replacement at ${server.url}")
}
