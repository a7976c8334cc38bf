package com.telravia.digital

/**
 * Represents the type of subject using the app.
 */
enum class NativeSubjectType { LEARNER, ADMIN }
