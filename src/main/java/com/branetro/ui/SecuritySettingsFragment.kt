/*
 * Shows the security settings screen as a list of cells: buttons to change the PIN, password and
 * email, plus a biometrics switch when it applies. updateSecuritySettingsCells builds the CellType
 * list and submits it to the inner Adapter. It runs when the view is created and again in
 * onPromote. The adapter uses each cell's layout resource as its view type, and cell clicks call
 * back into the fragment's handlers, which push a fragment, start an activity or write the
 * biometric setting.
 */
package com.branetro.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import au.com.branetro.R
import com.branetro.analytics.AnalyticsScreen
import com.branetro.helper.DiffUtilCallback
import com.branetro.helper.ViewHolder
import com.branetro.model.FeatureType
import com.branetro.ui.biometricauth.BiometricAuth
import com.branetro.view.ChildFragment
import com.google.android.material.switchmaterial.SwitchMaterial

class SecuritySettingsFragment : ChildFragment(R.layout.fragment_security_settings) {

    companion object {
        private val TAG = ParentSettingsFragment::class.java.simpleName
    }

    private lateinit var listAdapter: Adapter

    /**
     * Lazy because requireActivity needs an attached activity; the instance is first built when
     * updateSecuritySettingsCells reads it.
     */
    private val biometricAuth by lazy { BiometricAuth(requireActivity()) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navigationLayout = navigationLayout
        // navigationLayout may be null, in which case the menu button is left untouched.
        navigationLayout?.run {
            val menuButton = findViewById<ImageButton>(R.id.menu_button)
            menuButton?.run {
                visibility = View.VISIBLE
                isEnabled = true
            }
        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)

        // Must be assigned before updateSecuritySettingsCells, since listAdapter is lateinit and
        // submitList on it earlier would throw.
        listAdapter = Adapter()
        recyclerView.adapter = listAdapter
        recyclerView.layoutManager = LinearLayoutManager(view.context)

        updateSecuritySettingsCells()
    }

    private fun updateSecuritySettingsCells() {
        // The switch appears only if the device can authenticate and the feature is enabled;
        // otherwise it is null and listOfNotNull drops it, leaving three buttons.
        val biometricAuthSwitch = if (biometricAuth.canAuthenticate && parentRepository.isFeatureEnabled(FeatureType.BIOMETRICS)) {
            // Starts from the stored biometric setting, with no divider.
            CellType.Switch(
                getString(R.string.setting_biometrics),
                getString(R.string.setting_biometrics_detail, getString(R.string.app_name)),
                biometricAuth.isEnabled,
                false,
                ::onBiometricsClick
            )
        } else {
            null
        }
        // The order here is the order shown on screen.
        val list = listOfNotNull(
            CellType.Button(R.string.setting_change_pin, true, ::onChangePinClick),
            CellType.Button(R.string.setting_change_password, true, ::onChangePasswordClick),
            CellType.Button(R.string.setting_change_email, true, ::onChangeEmailClick),
            biometricAuthSwitch,
        )
        listAdapter.submitList(list)
    }

    override fun getAnalyticsScreen(): AnalyticsScreen {
        return AnalyticsScreen.SETTINGS
    }

    /**
     * Rebuilds the list on promotion so the biometric availability and setting are read again.
     */
    override fun onPromote() {
        super.onPromote()
        updateSecuritySettingsCells()
    }

    override fun getTitle(context: Context): String {
        return context.getString(R.string.security_settings)
    }

    fun onChangePinClick() {
        // If the auth token, user id or a non-blank zone id is missing, the click does nothing.
        val authToken = parentRepository.session.authToken ?: return
        val userId = parentRepository.loggedInUserId ?: return
        val zoneId = parentRepository.zoneId.takeUnless { it.isNullOrBlank() } ?: return
        val nextFragment = AssignPinFragment.newInstance(
            authToken,
            false,
            userId,
            zoneId,
            parentRepository.zoneOwner?.getUserName()
        )
        pushFragment(nextFragment)
    }

    fun onChangePasswordClick() {
        startActivity(Intent(requireContext(), PasswordEditActivity::class.java))
    }

    fun onChangeEmailClick() {
        startActivity(Intent(requireContext(), EmailEditActivity::class.java))
    }

    /**
     * Only writes the setting; the list is not rebuilt here because the switch cell already tracks
     * its own state.
     */
    fun onBiometricsClick(isOn: Boolean) {
        biometricAuth.isEnabled = isOn
    }

    private inner class Adapter : ListAdapter<CellType, ViewHolder>(DiffUtilCallback<CellType>()) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // viewType is the cell's layout resource id from getItemViewType, so it is inflated
            // directly.
            val view = layoutInflater.inflate(viewType, parent, false)
            return ViewHolder(view)
        }

        override fun getItemViewType(position: Int): Int {
            val type = getItem(position)
            return type.layoutResId
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val type = getItem(position)
            val containerView = holder.containerView

            if (type is CellType.Button) {
                containerView.findViewById<TextView>(R.id.text).setText(type.labelRes)
                val divider = containerView.findViewById<View>(R.id.divider)
                divider.visibility = if (type.divider) View.VISIBLE else View.GONE
                containerView.setOnClickListener { type.onClick() }
            } else if (type is CellType.Switch) {
                containerView.findViewById<TextView>(R.id.text).text = type.text
                // Both branches set visibility because recycled views may keep the previous cell's
                // state.
                if (type.textDetail != null) {
                    containerView.findViewById<TextView>(R.id.text_detail).visibility = View.VISIBLE
                    containerView.findViewById<TextView>(R.id.text_detail).text = type.textDetail
                } else {
                    containerView.findViewById<TextView>(R.id.text_detail).visibility = View.GONE
                }
                val divider = containerView.findViewById<View>(R.id.divider)
                divider.visibility = if (type.divider) View.VISIBLE else View.GONE
                containerView.findViewById<SwitchMaterial>(R.id.switch_view).isChecked = type.isOn
                // A tap anywhere on the row flips the cell's own isOn, reports the new value, then
                // syncs the switch, so a later rebind of this cell shows the same state.
                containerView.setOnClickListener {
                    type.isOn = !type.isOn
                    type.onClick(type.isOn)
                    containerView.findViewById<SwitchMaterial>(R.id.switch_view).isChecked = type.isOn
                }
            }
        }
    }

    /**
     * layoutResId doubles as the adapter view type, so every subclass needs its own layout.
     */
    sealed class CellType(@LayoutRes val layoutResId: Int) {
        data class Button(
            @StringRes val labelRes: Int,
            val divider: Boolean,
            val onClick: () -> Unit,
        ) : CellType(R.layout.item_single_line_dense)

        data class Switch(
            val text: String,
            val textDetail: String?,
            var isOn: Boolean,
            val divider: Boolean,
            val onClick: (Boolean) -> Unit,
        ) : CellType(R.layout.item_switch_two_line)
    }
}
