/*
 * Drives a settings screen with two switches, one for weekly email reports and one for school
 * community sharing, plus links that open help pages in a browser. On each start it shows a
 * progress dialog while both switch states are loaded. If the sharing state cannot be read, the
 * sharing row is hidden. Tapping a row sends the flipped value, and the switch then shows the
 * state the request actually left in place.
 */
package com.branetro.ui.reportsandusage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import au.com.branetro.R
import au.com.branetro.databinding.FragmentReportsBinding
import com.branetro.network.Result
import com.branetro.network.model.ZoneScpEnabledDto
import com.branetro.view.ChildFragment
import kotlinx.coroutines.launch

class ReportsFragment : ChildFragment(R.layout.fragment_reports) {

    private var _binding: FragmentReportsBinding? = null
    /**
     * Reading binding before onViewCreated has bound the view throws a NullPointerException.
     */
    private val binding get() = _binding!!

    override fun getTitle(context: Context): String {
        return context.getString(R.string.reports_and_usage)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        _binding = FragmentReportsBinding.bind(view)

        // Shows the repository's cached flag right away, until the fetch in onStart replaces it.
        binding.switchWeeklyEmailReports.isChecked = parentRepository.isReportingEnabled
        binding.layoutEmailReports.setOnClickListener {
            viewLifecycleScope.launch {
                // Disabling the row while the request runs stops a second tap from starting an
                // overlapping toggle.
                binding.layoutEmailReports.isEnabled = false
                // The request asks for the opposite of what the switch now shows, so a checked
                // switch sends false.
                val enabled = !binding.switchWeeklyEmailReports.isChecked
                val result = toggleReporting(enabled)
                // The result is the requested value on success or its inverse on failure, so the
                // switch never shows a change that failed.
                binding.switchWeeklyEmailReports.isChecked = result
                binding.layoutEmailReports.isEnabled = true
            }
        }
        binding.layoutTrackUsage.setOnClickListener { pushFragment(UsageFragment()) }
        binding.layoutSchoolCommunitySharing.setOnClickListener {
            viewLifecycleScope.launch {
                binding.layoutSchoolCommunitySharing.isEnabled = false
                val enabled = !binding.switchSchoolCommunitySharing.isChecked
                val result = toggleSchoolCommunity(enabled)
                binding.switchSchoolCommunitySharing.isChecked = result
                binding.layoutSchoolCommunitySharing.isEnabled = true
            }
        }

        binding.textTrackUsageHelpUrl.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.vendor.example/help/how-do-you-see-usage-android")))
        }
        binding.textSchoolCommunitySharingHelpUrl.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.vendor.example/help/schools-and-sharing")))
        }
        binding.textSchoolCommunitySharingDetails.text = getString(
            R.string.school_community_sharing_details,
            getString(R.string.products_name)
        )
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back to this screen reloads both switches from their
        // sources.
        viewLifecycleScope.launch {
            showProgressDialog()

            binding.switchWeeklyEmailReports.isChecked = getReportingEnabled()
            when (val scpEnabledResult = getScpEnabled()) {
                is Result.Success -> {
                    binding.switchSchoolCommunitySharing.isChecked = scpEnabledResult.value
                    binding.layoutSchoolCommunitySharing.visibility = View.VISIBLE
                }
                is Result.Error -> {
                    scpEnabledResult.error.showAsAlertDialog(requireContext())
                    // Hiding the row keeps the user from toggling a value that could not be read.
                    binding.layoutSchoolCommunitySharing.visibility = View.GONE
                }
            }

            dismissProgressDialog()
        }
    }

    // Falls back to the repository's current value when the request fails
    private suspend fun getReportingEnabled(): Boolean {
        return parentRepository.getReportingEnabled().getOrNull()
            ?: parentRepository.isReportingEnabled
    }

    /**
     * Reduces the response to its enabled flag and passes an Error through unchanged, so the
     * caller decides how to report it.
     */
    private suspend fun getScpEnabled(): Result<Boolean> {
        return when (
            val result = parentRepository.session.authApi
                .getZoneScpEnabled(parentRepository.zoneId)
        ) {
            is Result.Success -> Result.Success(result.value.enabled)
            is Result.Error -> result
        }
    }

    /**
     * Returns the state the switch should show. For example, a failed request with enabled = true
     * shows an alert and returns false.
     */
    internal suspend fun toggleReporting(enabled: Boolean): Boolean {
        return when (val result = parentRepository.setReportingEnabled(enabled)) {
            is Result.Success -> enabled
            is Result.Error -> {
                result.error.showAsAlertDialog(requireContext())
                // show failed to change state
                !enabled
            }
        }
    }

    /**
     * Follows the same contract as toggleReporting, but sends the new value for the repository's
     * zone straight to the auth API.
     */
    internal suspend fun toggleSchoolCommunity(enabled: Boolean): Boolean {
        return when (
            val result = parentRepository.session.authApi
                .setZoneScpEnabled(parentRepository.zoneId, ZoneScpEnabledDto(enabled))
        ) {
            is Result.Success -> enabled
            is Result.Error -> {
                result.error.showAsAlertDialog(requireContext())
                // show failed to change state
                !enabled
            }
        }
    }

    /**
     * Uses the view's lifecycle rather than the fragment's, so these coroutines are cancelled when
     * the view is destroyed and stop touching the binding.
     */
    private val viewLifecycleScope: LifecycleCoroutineScope get() = viewLifecycleOwner.lifecycleScope
}
