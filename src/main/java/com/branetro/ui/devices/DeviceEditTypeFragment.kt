/*
 * Shows every device type as a list row, with a tick on the current one. Tapping a row saves that
 * choice through the view model and closes the screen. The view model is created in onCreate. It
 * must exist before onViewCreated, which attaches the RecyclerView and sends each cellsToShow list
 * to the adapter. The adapter draws type-selector rows itself and hands any other cell kind to
 * DevicesAdaptor.
 */
package com.branetro.ui.devices

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import au.com.branetro.R
import com.branetro.analytics.AnalyticsScreen
import com.branetro.app.App
import com.branetro.helper.ViewHolder
import com.branetro.view.ChildFragment

class DeviceEditTypeFragment : ChildFragment(R.layout.fragment_devices_list_without_swipe) {

    override fun getAnalyticsScreen() = AnalyticsScreen.DEVICE_DETAILS_TROUBLESHOOTING

    override fun getTitle(context: Context) = context.getString(R.string.device_type)

    lateinit var viewModel: DeviceEditTypeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment, so its list is built once per fragment and
        // kept across configuration changes.
        viewModel = ViewModelProvider(this, App.injector().deviceEditTypeViewModelFactory)[DeviceEditTypeViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = Adapter()
        requireView().apply {
            findViewById<RecyclerView>(R.id.devices_recyclerview).also {
                it.layoutManager = LinearLayoutManager(it.context)
                it.adapter = adapter
            }
        }
        // The observer is bound to the view's lifecycle, so a recreated view does not leave an old
        // observer still sending lists to a discarded adapter.
        viewModel.cellsToShow.observe(viewLifecycleOwner) {
            adapter.submitList(it)
        }
    }

    private inner class Adapter : DevicesAdaptor() {

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val view = holder.containerView
            // The row's data is looked up by position in the list most recently submitted from
            // cellsToShow.
            when (val cellData = currentList[position]) {
                is DeviceCellType.DeviceTypeSelector -> {
                    view.apply {
                        view.findViewById<TextView>(R.id.group_profile_name).apply {
                            text = view.context.getString(cellData.data.getStringId())
                        }
                        view.findViewById<ImageView>(R.id.group_profile_tick).apply {
                            // Only the row whose type the repository reports as current shows the
                            // tick.
                            visibility = if (cellData.selected) View.VISIBLE else View.GONE
                        }
                        // typeClicked writes to the shared repository before the fragment is
                        // popped. When the edit screen rebuilds its cells from that repository, it
                        // shows the new type.
                        setOnClickListener {
                            viewModel.typeClicked(cellData.data)
                            popFragment()
                        }
                    }
                }
                else -> super.onBindViewHolder(holder, position)
            }
        }
    }
}
