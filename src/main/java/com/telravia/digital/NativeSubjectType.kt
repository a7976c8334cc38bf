package com.telravia.digital

/**
 * Represents the type of subject using the app.
 */
internal enum class NativeSubjectType { LEARNER, ADMIN }
