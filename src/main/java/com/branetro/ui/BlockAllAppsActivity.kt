/*
 * Shows a list of apps while every app on the device is blocked, and closes itself once the view
 * model reports that they no longer are. onCreate injects the factory, sets up the RecyclerView
 * and observes three LiveData streams from the view model. The cells observer swaps in a new list
 * and redraws it. The Adapter reads that list for its item count, view types and binding, so it
 * always draws the latest list.
 */
package com.branetro.ui

import android.content.ActivityNotFoundException
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import au.com.branetro.R
import com.branetro.analytics.AnalyticsScreen
import com.branetro.app.App
import com.branetro.helper.ViewHolder
import com.branetro.helper.ViewModelFactory
import com.branetro.ui.BlockAllAppsViewModel.CellType
import javax.inject.Inject

/*
This screen is shown while all the apps on the device are blocked.
It closes itself once the apps are no longer all blocked.
 */
class BlockAllAppsActivity : BaseActivity() {

    override fun getAnalyticsScreen() = AnalyticsScreen.BLOCK_ALL_APPS

    @Inject
    lateinit var factory: ViewModelFactory<BlockAllAppsViewModel>
    private val viewModel: BlockAllAppsViewModel by viewModels { factory }
    /**
     * Stays empty until the view model first emits, so the list starts with zero rows.
     */
    private var cells: List<CellType> = emptyList()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_block_all_apps)
        App.injector().inject(this)
        
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = Adapter()
            layoutManager = LinearLayoutManager(context)
        }
        viewModel.cells.observe(this) {
            cells = it
            // There is no diffing, so every emission rebinds every row.
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }
        viewModel.inProgress.observe(this) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = if (it) View.VISIBLE else View.GONE
        }
        viewModel.allAppsAreBlocked.observe(this) {
            // The screen stays open while the value is true.
            if (it.not()) {
                finish()
            }
        }
    }
    
    override fun onResume() {
        super.onResume()
        // Asks for device details again on every resume, including the return from an app launched
        // from the list.
        deviceRepository.retrieveDeviceDetails(null)
    }
    
    /**
     * The empty body never calls super, so the back button does nothing.
     */
    override fun onBackPressed() { /* do nothing to prevent back */}
    
    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        /**
         * The layout resource id doubles as the view type, which lets onCreateViewHolder inflate
         * viewType directly.
         */
        override fun getItemViewType(position: Int) = cells[position].layoutRes
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(layoutInflater.inflate(viewType, parent, false))
        
        override fun getItemCount() = cells.size
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val cell = cells[position]
            with(holder.containerView) {
                when (cell) {
                    is CellType.App -> {
                        val app = cell.app
                        findViewById<View>(R.id.divider).visibility = if (cell.showSeparator) View.VISIBLE else View.INVISIBLE
                        findViewById<TextView>(R.id.app_name).text = app.name
                        findViewById<ImageView>(R.id.app_icon).run {
                            setImageDrawable(app.drawable)
                            visibility = if (app.drawable == null) View.INVISIBLE else View.VISIBLE
                        }
                        setOnClickListener {
                            // If the app cannot be opened, the exception is dropped and the tap
                            // does nothing.
                            try {
                                app.launch(this@BlockAllAppsActivity)
                            } catch (e: ActivityNotFoundException) {
                                //no action
                            }
                        }
                    }
                    is CellType.Header -> {
                        // The fixed name is placed into the description's format argument.
                        findViewById<TextView>(R.id.description).text = getString(R.string.apps_blocked_description, "Acme Shield")
                    }
                    is CellType.Title -> {
                        findViewById<TextView>(R.id.title).text = getString(cell.stringRes)
                    }
                }
            }
        }
    }
}
