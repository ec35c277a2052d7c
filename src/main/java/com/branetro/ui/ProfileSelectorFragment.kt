/*
 * Shows the age-group profiles from parentRepository as a list, optionally headed by an
 * auto-select row, and reports the tapped profile to the target fragment before popping itself.
 * Arguments built by makeArgs say whether the auto row is offered and which profile id is current.
 * The adapter reads both lazily to size the list, map rows to profiles and tick the current one. A
 * null profile stands for auto-select.
 */
package com.branetro.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import au.com.branetro.R
import com.branetro.analytics.AnalyticsScreen
import com.branetro.network.model.ZoneAgeGroupProfileDto
import com.branetro.view.ChildFragment

class ProfileSelectorFragment : ChildFragment(R.layout.fragment_profile_selector) {

    interface OnProfileSelectedListener {
        fun onProfileSelected(profile: ZoneAgeGroupProfileDto?)
    }

    /**
     * Both lazy reads need the arguments from makeArgs; requireArguments throws if the fragment
     * has none.
     */
    private val autoProfileIsAvailable by lazy { requireArguments().getBoolean(KEY_AUTO_PROFILE_AVAILABLE) }
    private val selectedProfileId by lazy { requireArguments().getString(KEY_SELECTED_PROFILE_ID) }

    /**
     * Null when no target fragment is set or it doesn't implement the interface; the tap is then
     * dropped, though the fragment still pops.
     */
    private val listener get() = targetFragment as? OnProfileSelectedListener

    override fun getAnalyticsScreen(): AnalyticsScreen = AnalyticsScreen.PROFILE_SELECTION

    override fun getTitle(context: Context) = context.getString(R.string.profile)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = Adapter()
        requireView().findViewById<ListView>(R.id.group_profile_listview).adapter = adapter
        requireView().findViewById<ListView>(R.id.group_profile_listview)
                .setOnItemClickListener { _, _, position, _ ->
                    listener?.onProfileSelected(adapter.getItem(position))
                    popFragment()
                }
    }

    private inner class Adapter : BaseAdapter() {

        override fun getCount(): Int {
            // The auto row adds one, so three profiles with auto offered give four rows.
            return parentRepository.groupProfiles.size + if (autoProfileIsAvailable) 1 else 0
        }

        // When the auto profile is offered, position 0 stands for it and maps to null
        override fun getItem(position: Int): ZoneAgeGroupProfileDto? {
            return if (autoProfileIsAvailable && position == 0) {
                null
            } else {
                // Shifts past the auto row: with auto offered, position 2 reads groupProfiles[1].
                parentRepository.groupProfiles[if (autoProfileIsAvailable) position - 1 else position]
            }
        }

        /**
         * Every row reports id 0; the click handler ignores the id argument.
         */
        override fun getItemId(position: Int) = 0L

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView
                    ?: layoutInflater.inflate(R.layout.listview_item_group_profile, parent, false)
            updateView(view, getItem(position))
            return view
        }

        private fun updateView(view: View, dto: ZoneAgeGroupProfileDto?) {
            view.findViewById<TextView>(R.id.group_profile_name).text = dto?.name
                ?: getString(R.string.auto_select_based_on_age)
            // The auto row's dto is null, so it is ticked when no selected profile id was passed.
            view.findViewById<ImageView>(R.id.group_profile_tick).visibility = if (selectedProfileId == dto?.id) View.VISIBLE else View.GONE
        }
    }

    companion object {

        private const val KEY_AUTO_PROFILE_AVAILABLE = "KEY_AUTO_PROFILE_AVAILABLE"

        private const val KEY_SELECTED_PROFILE_ID = "KEY_SELECTED_PROFILE_ID"

        fun makeArgs(autoProfileAvailable: Boolean, selectedProfile: ZoneAgeGroupProfileDto?) = Bundle().apply {
            putBoolean(KEY_AUTO_PROFILE_AVAILABLE, autoProfileAvailable)
            // Stores null when no profile is selected, which later ticks the auto row.
            putString(KEY_SELECTED_PROFILE_ID, selectedProfile?.id)
        }
    }

}
