/*
 * Offline copy of the lessons, progress and catalog last loaded for one subject and grade: one
 * Java-serialized LessonSnapshot file per subject and grade in the app's files dir.
 */
package com.telravia.digital

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class LocalContentCache(context: Context) {

    private val directory = File(context.filesDir, "lesson-snapshots")

    fun saveLessonSnapshot(
        subjectId: String,
        grade: Int,
        lessons: List<NativeLesson>,
        progress: List<NativeLessonProgress>,
        catalog: NativeLessonCatalog,
    ) {
        write(subjectId, grade, LessonSnapshot(lessons, progress, catalog, System.currentTimeMillis()))
    }

    fun loadLessonSnapshot(subjectId: String, grade: Int): LessonSnapshot? {
        val file = snapshotFile(subjectId, grade)
        if (!file.exists()) return null
        return ObjectInputStream(file.inputStream().buffered()).use { it.readObject() as LessonSnapshot }
    }

    // Replaces the stored result for the same lesson, or adds it; without a snapshot there is
    // nothing to attach it to.
    fun upsertLessonProgress(subjectId: String, grade: Int, progress: NativeLessonProgress) {
        val snapshot = loadLessonSnapshot(subjectId, grade) ?: return
        val updated = snapshot.progress.filterNot { it.lessonId == progress.lessonId } + progress
        write(subjectId, grade, snapshot.copy(progress = updated))
    }

    private fun write(subjectId: String, grade: Int, snapshot: LessonSnapshot) {
        directory.mkdirs()
        ObjectOutputStream(snapshotFile(subjectId, grade).outputStream().buffered()).use { it.writeObject(snapshot) }
    }

    private fun snapshotFile(subjectId: String, grade: Int): File =
        File(directory, "${subjectId.replace(Regex("[^A-Za-z0-9_-]"), "_")}-grade-$grade.ser")
}
