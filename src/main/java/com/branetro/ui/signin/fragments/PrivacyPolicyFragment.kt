/*
 * Shows the privacy policy as a full-screen dialog whose sections form an accordion: tapping a
 * header rebuilds the list so only that header's content is open. The list is built by updateList
 * and handed to the inner Adapter, which uses each cell's layout resource as its view type. Accept
 * and reject buttons report a ShowPrivacyPolicyResponse to the host activity, if it implements the
 * listener, and then dismiss the dialog.
 */
package com.branetro.ui.signin.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import au.com.branetro.R
import com.branetro.helper.DiffUtilCallback
import com.branetro.helper.ViewHolder
import com.branetro.helper.setNavigationBarColor

class PrivacyPolicyFragment: DialogFragment() {

    companion object {
        private val TAG = PrivacyPolicyFragment::class.java.simpleName
    }

    /**
     * Set only in onAttach; it stays null when the activity does not implement the interface, and
     * then the buttons just dismiss without reporting.
     */
    var listener: PrivacyPolicyListener? = null
        private set

    interface PrivacyPolicyListener {
        fun onPrivacyPolicyResponse(response: ShowPrivacyPolicyResponse)
    }

    /**
     * Created in onViewCreated, so updateList must not run before then.
     */
    private lateinit var listAdapter: Adapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast gives null, not an exception, for an activity that does not implement the
        // listener.
        listener = activity as? PrivacyPolicyListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The dark flag is passed to a helper in com.branetro.helper.
        setNavigationBarColor(R.color.white, true)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        listAdapter = Adapter()
        recyclerView.adapter = listAdapter
        recyclerView.layoutManager = LinearLayoutManager(view.context)

        // The title text view is looked up inside the included nav bar layout, not at the root
        // view.
        requireView().findViewById<View>(R.id.layout_nav_bar).findViewById<TextView>(R.id.nav_bar_title).text =
                getString(R.string.product_name_and_your_data, "Example App")

        requireView().findViewById<Button>(R.id.button_accept_privacy_policy).setOnClickListener {
            listener?.onPrivacyPolicyResponse(ShowPrivacyPolicyResponse.ACCEPTED_PRIVACY_POLICY)
            dismiss()
        }
        requireView().findViewById<Button>(R.id.button_reject_privacy_policy).setOnClickListener {
            listener?.onPrivacyPolicyResponse(ShowPrivacyPolicyResponse.REJECTED_PRIVACY_POLICY)
            dismiss()
        }

        // Opens the first section on first display.
        updateList(0)
    }

    override fun onStop() {
        super.onStop()
        // Closes when the screen stops because the activity is finishing. The state-loss variant
        // avoids an exception when this runs after state was saved.
        if (activity?.isFinishing == true) {
            dismissAllowingStateLoss()
        }
    }

    /**
     * Replaces the default dialog style so the dialog fills the screen.
     */
    override fun getTheme(): Int {
        return R.style.DialogThemeFullscreen
    }

    /**
     * Always yields five headers, plus the one content cell that sits right after the header at
     * indexOfOpen. For example, updateList(1) gives six cells with the privacy policy contents
     * fourth; an index outside 0..4 gives only the five headers. Only the first section's content
     * shows the links row.
     */
    private fun updateList(indexOfOpen: Int) {
        val items = listOfNotNull(
                CellType.Header(R.string.our_commitment_android) { onCellClick(0) },
                CellType.Content(R.string.our_commitment_contents_android, true).takeIf { indexOfOpen == 0 },
                CellType.Header(R.string.our_privacy_policy_android) { onCellClick(1) },
                CellType.Content(R.string.our_privacy_policy_contents_android).takeIf { indexOfOpen == 1 },
                CellType.Header(R.string.data_from_account_holders_android) { onCellClick(2) },
                CellType.Content(R.string.data_from_account_holders_contents_android).takeIf { indexOfOpen == 2 },
                CellType.Header(R.string.data_from_childrens_devices_android) { onCellClick(3) },
                CellType.Content(R.string.data_from_childrens_devices_contents_android).takeIf { indexOfOpen == 3 },
                CellType.Header(R.string.device_identifiers_android) { onCellClick(4) },
                CellType.Content(R.string.device_identifiers_contents_android).takeIf { indexOfOpen == 4 }
        )
        listAdapter.submitList(items)
    }

    /**
     * Tapping the header that is already open passes the same index, so the section stays open
     * rather than collapsing.
     */
    private fun onCellClick(index: Int) {
        updateList(index)
    }

    /**
     * Each subclass carries its own layout id, which the adapter returns as the view type.
     */
    sealed class CellType(val layoutResId: Int) {

        /**
         * The onClick lambda calls back into this fragment's onCellClick with a fixed section
         * index.
         */
        class Header(@StringRes val textRes: Int, val onClick: () -> Unit): CellType(R.layout.item_privacy_policy_title) {
            /**
             * Equality and hash use only textRes, so two headers with the same text are equal
             * whatever their click handlers.
             */
            override fun equals(other: Any?): Boolean {
                if (other !is Header) return false
                return other.textRes == textRes
            }

            override fun hashCode(): Int {
                return textRes.hashCode()
            }
        }

        class Content(@StringRes val textRes: Int, val showLinks: Boolean = false): CellType(R.layout.item_privacy_policy_content) {
            /**
             * showLinks is ignored here, so cells that differ only in showLinks compare equal.
             */
            override fun equals(other: Any?): Boolean {
                if (other !is Content) return false
                return other.textRes == textRes
            }

            override fun hashCode(): Int {
                return textRes.hashCode()
            }
        }
    }

    private inner class Adapter : ListAdapter<CellType, ViewHolder>(DiffUtilCallback()) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // viewType is a layout resource id, so it can be inflated directly.
            val view = layoutInflater.inflate(viewType, parent, false)
            return ViewHolder(view)
        }

        override fun getItemViewType(position: Int): Int {
            return getItem(position).layoutResId
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = getItem(position)
            when (item) {
                is CellType.Header -> (holder.containerView as TextView).apply {
                    setText(item.textRes)
                    setOnClickListener { item.onClick() }
                }
                is CellType.Content -> {
                    holder.containerView.findViewById<TextView>(R.id.text).setText(item.textRes)
                    holder.containerView.findViewById<LinearLayout>(R.id.layout_terms).apply {
                        // The link row is hidden unless the cell asks for links, but its click
                        // listeners below are still attached.
                        visibility = if (item.showLinks) View.VISIBLE else View.GONE
                    }
                    holder.containerView.findViewById<TextView>(R.id.text_terms_of_service).apply {
                        setOnClickListener {
                            // ACTION_VIEW on a web URI hands the page to whatever app can view it.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/customerterms")))
                        }
                    }
                    holder.containerView.findViewById<TextView>(R.id.text_privacy_policy).apply {
                        setOnClickListener {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy")))
                        }
                    }
                }
            }
        }
    }
}
