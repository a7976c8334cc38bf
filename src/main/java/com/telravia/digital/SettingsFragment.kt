/*
 * Shows the signed-in learner's summary and subscription access, redeems vouchers and logs out,
 * and hands navigation to the hosting activity through NativeHost. Views are bound in
 * onViewCreated, then renderSessionSummary and refreshAccess run there and again on every resume.
 * Both read the current session snapshot from the host's sessionStore. Network calls run on
 * Dispatchers.IO inside the view lifecycle scope, and their results are written back to the views
 * on the main thread.
 */
package com.telravia.digital

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsFragment : Fragment(R.layout.fragment_settings) {
    private lateinit var sessionText: TextView
    private lateinit var learnerIdText: TextView
    private lateinit var gradeText: TextView
    private lateinit var accessText: TextView
    private lateinit var voucherInput: EditText
    private lateinit var voucherStatusText: TextView
    private lateinit var redeemButton: Button
    /**
     * Typed as View rather than Button, so any clickable view in the layout can act as the profile
     * card.
     */
    private lateinit var profileCardButton: View
    private lateinit var connectionSettingsButton: Button
    private lateinit var paymentButton: Button
    private lateinit var subscribeButton: Button
    private lateinit var transactionButton: Button
    private lateinit var appPreferencesButton: Button
    private lateinit var supportButton: Button
    private lateinit var brandButton: Button
    private lateinit var logoutButton: Button

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sessionText = view.findViewById(R.id.settingsSessionText)
        learnerIdText = view.findViewById(R.id.settingsLearnerIdText)
        gradeText = view.findViewById(R.id.settingsGradeText)
        accessText = view.findViewById(R.id.settingsAccessText)
        voucherInput = view.findViewById(R.id.settingsVoucherInput)
        voucherStatusText = view.findViewById(R.id.settingsVoucherStatusText)
        redeemButton = view.findViewById(R.id.settingsRedeemButton)
        profileCardButton = view.findViewById(R.id.settingsProfileCard)
        connectionSettingsButton = view.findViewById(R.id.settingsConnectionButton)
        paymentButton = view.findViewById(R.id.settingsPaymentButton)
        subscribeButton = view.findViewById(R.id.settingsSubscribeButton)
        transactionButton = view.findViewById(R.id.settingsTransactionButton)
        appPreferencesButton = view.findViewById(R.id.settingsPreferencesButton)
        supportButton = view.findViewById(R.id.settingsSupportButton)
        brandButton = view.findViewById(R.id.settingsBrandButton)
        logoutButton = view.findViewById(R.id.settingsLogoutButton)

        profileCardButton.setOnClickListener { host().openEditProfile() }
        redeemButton.setOnClickListener { redeemVoucher() }
        connectionSettingsButton.setOnClickListener { host().openConnectionSettings() }
        paymentButton.setOnClickListener { host().openPaymentSupport() }
        subscribeButton.setOnClickListener { host().openSubscriptionSupport() }
        transactionButton.setOnClickListener { host().showNativeMessage(getString(R.string.native_transactions_coming_soon)) }
        appPreferencesButton.setOnClickListener { host().showNativeMessage(getString(R.string.native_preferences_saved_locally)) }
        supportButton.setOnClickListener { host().openSubscriptionSupport() }
        brandButton.setOnClickListener { host().openBrandSite() }
        logoutButton.setOnClickListener { logout() }
        renderSessionSummary()
        refreshAccess()
    }

    override fun onResume() {
        super.onResume()
        // Guards the lateinit views. On first display this repeats the work just done in
        // onViewCreated, so access is fetched twice.
        if (view != null) {
            renderSessionSummary()
            refreshAccess()
        }
    }

    /**
     * Throws if the fragment is detached or if the activity does not implement NativeHost.
     */
    private fun host(): NativeHost = requireActivity() as NativeHost

    private fun renderSessionSummary() {
        val session = host().sessionStore.currentSessionSnapshot()
        // With no session, the host's logged-out flow takes over and the views keep their old
        // text.
        if (session == null) {
            host().onLoggedOut()
            return
        }
        sessionText.text = session.displayName
        learnerIdText.text = getString(R.string.native_settings_learner_id, session.subjectId)
        // A missing grade is shown as grade 1.
        gradeText.text = getString(R.string.native_settings_grade, session.grade ?: 1)
    }

    private fun refreshAccess() {
        // Returns quietly without a session; renderSessionSummary has already routed the user to
        // logout in that case.
        val session = host().sessionStore.currentSessionSnapshot() ?: return
        accessText.text = getString(R.string.native_home_syncing)
        accessText.isVisible = true
        // Scoped to the view lifecycle, so the coroutine is cancelled when the view is destroyed
        // instead of writing to dead views.
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { host().apiClient.hasAccess(session.subjectId) }
            }.onSuccess { hasAccess ->
                accessText.text = getString(if (hasAccess) R.string.native_access_active else R.string.native_access_free)
            }.onFailure { error ->
                accessText.text = error.message ?: getString(R.string.native_generic_error)
            }
        }
    }

    private fun redeemVoucher() {
        // A missing session sends the user to the logged-out flow instead of attempting
        // redemption.
        val session = host().sessionStore.currentSessionSnapshot() ?: return host().onLoggedOut()
        // Null text becomes empty, and surrounding spaces are dropped, so "  X1  " is sent as
        // "X1".
        val code = voucherInput.text?.toString()?.trim().orEmpty()
        if (code.isBlank()) {
            voucherStatusText.text = getString(R.string.native_voucher_validation)
            return
        }
        // Disabled while the request is in flight so the same code is not submitted twice. It is
        // re-enabled after either outcome.
        redeemButton.isEnabled = false
        voucherStatusText.text = getString(R.string.native_home_syncing)
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { host().apiClient.redeemVoucher(session.subjectId, code) }
            }.onSuccess { result ->
                voucherStatusText.text = result.accessUntilEpochMillis?.let { epochMillis ->
                    getString(R.string.native_voucher_success, Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toLocalDate().toString())
                } ?: result.message ?: getString(R.string.native_voucher_unknown)
                // The status text prefers the access-until date in the device time zone (epoch
                // millis 0 shows as 1970-01-01 under UTC), then the server message, then a generic
                // unknown text. A blank result hides the status line.
                voucherStatusText.isVisible = voucherStatusText.text.isNullOrBlank().not()
                voucherInput.setText("")
                // Re-checks access so the access label reflects the newly redeemed voucher.
                refreshAccess()
            }.onFailure { error ->
                voucherStatusText.text = error.message ?: getString(R.string.native_generic_error)
                // On failure the input is kept so the user can correct the code or retry.
                voucherStatusText.isVisible = true
            }
            redeemButton.isEnabled = true
        }
    }

    private fun logout() {
        if (host().sessionStore.currentSessionSnapshot() == null) {
            host().onLoggedOut()
            return
        }
        // Stays disabled; no path in the coroutine re-enables it.
        logoutButton.isEnabled = false
        // Taken now, so the logout still ends when the screen is left during the request.
        val host = host()
        viewLifecycleOwner.lifecycleScope.launch {
            // The local session is cleared even if the server logout fails.
            runCatching {
                withContext(Dispatchers.IO) { host.apiClient.logout() }
            }
            // Cleared before onLoggedOut, so the host no longer sees a session when it handles the
            // logout.
            host.sessionStore.clear()
            host.onLoggedOut()
        }
    }
}
