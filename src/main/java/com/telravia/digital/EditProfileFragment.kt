/*
 * A screen where a signed-in learner views and edits their name, grade and language. The form is
 * filled first from the local session snapshot. It is then refreshed from the backend profile,
 * which is fetched on the IO dispatcher, and the fetched values are written back to the session
 * store. Saving checks the name, sends the form to the backend, stores the returned profile and
 * moves to settings. All server, session and navigation calls go through the hosting activity,
 * which must implement NativeHost.
 */
package com.telravia.digital

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditProfileFragment : Fragment(R.layout.fragment_edit_profile) {
    /**
     * Resolved on each access, so it throws if the fragment is detached or if the activity is not
     * a NativeHost.
     */
    private val host: NativeHost
        get() = requireActivity() as NativeHost

    private lateinit var avatarView: ImageView
    private lateinit var changePhotoButton: Button
    private lateinit var fullNameInput: EditText
    private lateinit var learnerIdInput: EditText
    private lateinit var gradeSelector: Spinner
    private lateinit var languageSelector: Spinner
    private lateinit var saveButton: Button
    private lateinit var statusText: TextView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        avatarView = view.findViewById(R.id.editProfileAvatarView)
        changePhotoButton = view.findViewById(R.id.editProfileChangePhotoButton)
        fullNameInput = view.findViewById(R.id.editProfileNameInput)
        learnerIdInput = view.findViewById(R.id.editProfileLearnerIdInput)
        gradeSelector = view.findViewById(R.id.editProfileGradeSelector)
        languageSelector = view.findViewById(R.id.editProfileLanguageSelector)
        saveButton = view.findViewById(R.id.editProfileSaveButton)
        statusText = view.findViewById(R.id.editProfileStatusText)
        // Runs only once the view lifecycle is STARTED. runCatching means a failed logo load
        // leaves the avatar as it was instead of crashing.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            runCatching {
                LogoUtils.loadWithoutBackground(avatarView, R.drawable.logo)
            }
        }

        // The adapters must exist before populateProfile, because setSelection positions refer to
        // adapter items.
        bindSelectors()
        populateProfile()

        changePhotoButton.setOnClickListener {
            host.showNativeMessage(getString(R.string.native_profile_photo_coming_soon))
        }
        saveButton.setOnClickListener {
            saveProfile()
        }
    }

    private fun bindSelectors() {
        val ctx = requireContext()
        gradeSelector.adapter = ArrayAdapter.createFromResource(
            ctx,
            R.array.native_grade_options,
            android.R.layout.simple_spinner_item
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        languageSelector.adapter = ArrayAdapter.createFromResource(
            ctx,
            R.array.native_language_options,
            android.R.layout.simple_spinner_item
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
    }

    private fun populateProfile() {
        // With no session, the host's logout handling runs and the form is left empty.
        val session = host.sessionStore.currentSessionSnapshot() ?: run {
            host.onLoggedOut()
            return
        }
        // Local values show at once, and the backend fetch below may overwrite them. A null grade
        // selects position 0, and a grade of 9 is clamped to 7, which is position 6.
        fullNameInput.setText(session.displayName)
        learnerIdInput.setText(session.subjectId)
        // Grades 1..7 map to spinner positions 0..6
        gradeSelector.setSelection(((session.grade ?: 1).coerceIn(1, 7)) - 1)
        val currentLanguage = host.sessionStore.preferredLanguage()
        val languageOptions = resources.getStringArray(R.array.native_language_options)
        // Matching is an exact string comparison against the option array, so an unknown stored
        // language falls back to the first option.
        languageSelector.setSelection(languageOptions.indexOf(currentLanguage).takeIf { it >= 0 } ?: 0)

        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    host.apiClient.getStudentProfile(session.subjectId)
                }
            }.onSuccess { profile ->
                fullNameInput.setText(profile.displayName)
                // Only the spinner position is clamped. The unclamped backend grade is what gets
                // saved to the session below.
                gradeSelector.setSelection(profile.grade.coerceIn(1, 7) - 1)
                // If the backend has no language, the stored preference is kept and written back
                // unchanged.
                val backendLanguage = profile.preferredLanguage ?: host.sessionStore.preferredLanguage()
                languageSelector.setSelection(languageOptions.indexOf(backendLanguage).takeIf { it >= 0 } ?: 0)
                host.sessionStore.updateProfile(
                    profile.displayName,
                    profile.grade,
                    backendLanguage
                )
            }.onFailure {
                // A failed fetch keeps the locally filled form and shows the exception message, or
                // a generic error if the message is null.
                statusText.visibility = View.VISIBLE
                statusText.text = it.message ?: getString(R.string.native_generic_error)
            }
        }
    }

    private fun saveProfile() {
        val session = host.sessionStore.currentSessionSnapshot() ?: run {
            host.onLoggedOut()
            return
        }
        // Trimming makes whitespace-only input fail the blank check below.
        val updatedName = fullNameInput.text?.toString()?.trim().orEmpty()
        // Inverse of the grade mapping: position 0 becomes grade 1 and position 6 becomes grade 7.
        val updatedGrade = gradeSelector.selectedItemPosition + 1
        // The option's display text is what gets sent, the same strings that indexOf matches when
        // the form is filled.
        val updatedLanguage = languageSelector.selectedItem?.toString().orEmpty()
        if (updatedName.isBlank()) {
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.native_edit_profile_validation)
            return
        }

        // Disabled during the request to block duplicate submissions. It is re-enabled after
        // either outcome.
        saveButton.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    host.apiClient.updateStudentProfile(
                        session.subjectId,
                        updatedName,
                        updatedGrade,
                        updatedLanguage
                    )
                }
            }
            // The profile returned by the server is stored, not the form values. A missing
            // language falls back to the one that was sent.
            result.onSuccess { profile ->
                host.sessionStore.updateProfile(
                    profile.displayName,
                    profile.grade,
                    profile.preferredLanguage ?: updatedLanguage
                )
                host.showNativeMessage(
                    getString(
                        R.string.native_edit_profile_saved,
                        session.subjectId
                    )
                )
                // Navigation happens only on success. On failure the user stays on this screen
                // with the error shown.
                host.showSettings()
            }.onFailure {
                statusText.visibility = View.VISIBLE
                statusText.text = it.message ?: getString(R.string.native_generic_error)
            }
            saveButton.isEnabled = true
        }
    }
}
