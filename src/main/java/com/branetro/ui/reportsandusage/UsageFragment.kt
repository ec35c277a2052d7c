/*
 * Shows the zone's child members, each with a usage tracking switch, and lets the user turn
 * tracking on or off for one child at a time. Each time the fragment starts, it fetches the zone's
 * settings, keeps only users the parent repository knows as non-parents, and gives them to the
 * adapter as items. Tapping a row sends an update for that one user and sets the switch from the
 * result. Both the list load and each toggle run in the view lifecycle scope.
 */
package com.branetro.ui.reportsandusage

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import au.com.branetro.R
import au.com.branetro.databinding.FragmentUsageTrackingBinding
import au.com.branetro.databinding.ItemUsageTrackingBinding

import com.branetro.helper.DiffUtilCallback
import com.branetro.network.Result
import com.branetro.network.model.ZoneUsageTrackingSettingsRequestDto
import com.branetro.network.model.ZoneUsageTrackingSettingsUser
import com.branetro.view.ChildFragment

import kotlinx.coroutines.launch

class UsageFragment : ChildFragment(R.layout.fragment_usage_tracking) {

    private var _binding: FragmentUsageTrackingBinding? = null
    /**
     * Throws if read before onViewCreated has set _binding.
     */
    private val binding get() = _binding!!

    private val adapter = Adapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentUsageTrackingBinding.bind(view)
        binding.recyclerView.adapter = adapter
    }

    override fun onStart() {
        super.onStart()

        // Runs on every onStart, so coming back to this screen reloads the list.
        viewLifecycleOwner.lifecycleScope.launch {
            showProgressDialog()
            val response = parentRepository.session.authApi.getZoneUsageTrackingSettings(parentRepository.zoneId)
            // Keeps only the user list and passes errors through unchanged, so each later step
            // needs just one when over Success and Error.
            val usersResult = when (response) {
                is Result.Success -> Result.Success(response.value.users)
                is Result.Error -> response
            }
            // Only children are listed; unknown members and parents are left out.
            val result = when (usersResult) {
                is Result.Success -> Result.Success(
                    usersResult.value
                        .filter { parentRepository.findMember(it.id)?.isParent == false }
                        .map {
                            Item(
                                id = it.id,
                                name = "${it.name?.firstName} ${it.name?.lastName}",
                                isEnabled = it.enabled
                            )
                        }
                )
                is Result.Error -> usersResult
            }

            // On error the adapter keeps whatever items it already had, and an alert is shown.
            when (result) {
                is Result.Success -> adapter.items = result.value
                is Result.Error -> result.error.showAsAlertDialog(requireContext())
            }
            dismissProgressDialog()
        }
    }

    override fun getTitle(context: Context) = context.getString(R.string.track_child_usage)

    /**
     * Holds its own item list instead of using submitList, so each assignment to items redraws
     * every row.
     */
    private inner class Adapter : ListAdapter<Item, ViewHolder>(DiffUtilCallback<Item>()) {

        var items: List<Item> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // The context here is the fragment's own, reached through the inner class.
            val view = LayoutInflater.from(context).inflate(R.layout.item_usage_tracking, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = items.size
    }

    private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private lateinit var binding: ItemUsageTrackingBinding
        private var item: Item? = null

        fun bind(item: Item) {
            this.item = item

            // Binds again on each call because a holder is reused for different positions.
            val binding = ItemUsageTrackingBinding.bind(itemView)
            this.binding = binding

            binding.textName.text = item.name
            binding.switchUsageTracking.isChecked = item.isEnabled

            // The listener captures this call's item and binding, and the next bind replaces it,
            // so a recycled row acts on its current item.
            binding.root.setOnClickListener {
                viewLifecycleOwner.lifecycleScope.launch {
                    // Disable the row while the request is in flight.
                    binding.root.isEnabled = false

                    // Asks for the opposite of the switch's current state. For example, if the
                    // switch is on, it sends enabled=false; on success the switch shows off, and
                    // on failure it stays on.
                    val toggleResultEnabled = toggleUsageTracking(item.id, !binding.switchUsageTracking.isChecked)
                    binding.switchUsageTracking.isChecked = toggleResultEnabled
                    // The item is updated too, so a rebind after recycling shows the new state and
                    // not the loaded one.
                    item.isEnabled = toggleResultEnabled
                    binding.root.isEnabled = true
                }
            }
        }

        // Returns the state the switch should show: the requested one on success, the opposite on failure.
        suspend fun toggleUsageTracking(userId: String, enabled: Boolean): Boolean {
            // Only the id and the new flag are sent; name is left null.
            val user = ZoneUsageTrackingSettingsUser(
                id = userId,
                name = null,
                enabled = enabled
            )

            val result = parentRepository.session.authApi.setZoneUsageTrackingSettings(
                zoneId = parentRepository.zoneId,
                ZoneUsageTrackingSettingsRequestDto(users = listOf(user))
            )

            return when (result) {
                is Result.Success -> enabled
                is Result.Error -> {
                    result.error.showAsAlertDialog(requireContext())
                    return !enabled
                }
            }
        }
    }

    /**
     * isEnabled is a var so a toggle can record its outcome on the listed item.
     */
    data class Item(
        val id: String,
        val name: String,
        var isEnabled: Boolean
    )
}
