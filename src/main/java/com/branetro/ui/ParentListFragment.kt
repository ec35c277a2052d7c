/*
 * Lists parents as ZoneMember rows with pull to refresh and routes taps. A row pushes a member
 * detail fragment, and the action button starts MemberEditActivity to create a parent.
 * ParentListViewModel, built by a custom factory from parentRepository, supplies two LiveData
 * streams. The parents stream replaces the cells snapshot and redraws the whole list, and
 * isRefreshing drives the spinner. Pulling to refresh only asks the view model to refresh, and the
 * new list comes back through the parents observer.
 */
package com.branetro.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import au.com.branetro.R

import com.branetro.analytics.AnalyticsScreen
import com.branetro.helper.ViewHolder
import com.branetro.model.ZoneMember
import com.branetro.ui.memberdetail.MemberDetailFragment
import com.branetro.ui.memberedit.MemberEditActivity
import com.branetro.view.ChildFragment

import kotlinx.android.synthetic.main.fragment_parent_list.*
import kotlinx.android.synthetic.main.listview_item_parent.view.*

class ParentListFragment : ChildFragment(R.layout.fragment_parent_list) {

    // A factory is needed because ParentListViewModel takes a constructor argument. It ignores
    // modelClass and always builds a ParentListViewModel, so the unchecked cast only holds for
    // that class.
    private val factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T =
            ParentListViewModel(parentRepository) as T
    }

    // viewModels scopes the instance to this fragment, so it outlives configuration changes and
    // the factory runs only when no instance exists yet.
    private val viewModel by viewModels<ParentListViewModel> { factory }
    // The adapter reads this list directly, so it must be replaced before notifyDataSetChanged for
    // counts and bindings to agree.
    private var cells = listOf<ZoneMember>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView.run {
            layoutManager = LinearLayoutManager(context)
            adapter = Adapter()
        }

        refreshLayout.setOnRefreshListener {
            viewModel.refresh()
        }

        // Tying the observers to viewLifecycleOwner drops them when the view is destroyed and adds
        // them once again when it is recreated, with no duplicates.
        viewModel.parents.observe(viewLifecycleOwner, Observer { parents ->
            cells = parents

            // The list is swapped in whole with no diffing, so every row is rebound.
            recyclerView.adapter?.notifyDataSetChanged()
        })

        viewModel.isRefreshing.observe(viewLifecycleOwner, Observer { isRefreshing ->
            refreshLayout.isRefreshing = isRefreshing
        })
    }

    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {

        override fun getItemCount(): Int = cells.count()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // attachToRoot is false because RecyclerView attaches the row itself.
            val view = layoutInflater.inflate(R.layout.listview_item_parent, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val parent = cells[position]

            holder.containerView.run {
                name.text = parent.displayName

                // A stored profile photo is preferred; when there is none, a letter drawable is
                // used instead.
                val photo = parent.getProfilePhoto(context)
                if (photo != null) {
                    profile_image.setImageBitmap(photo)
                } else {
                    val drawable = parent.getProfileLetterDrawable(context)
                    profile_image.setImageDrawable(drawable)
                }

                // Only the first row hides its divider. Both branches set the visibility because
                // recycled holders keep the state of their previous row.
                divider.visibility = if (position == 0) View.GONE else View.VISIBLE
                setOnClickListener { onParentClick(parent) }
            }
        }
    }

    private fun onParentClick(parent: ZoneMember) {
        val args = Bundle()
        // The detail fragment gets only the member id, under the EXTRA_MEMBER_ID argument key, not
        // the member object.
        args.putString("EXTRA_MEMBER_ID", parent.id)
        pushFragment(MemberDetailFragment().apply { arguments = args })
    }

    override fun getTitle(context: Context) = context.getString(R.string.parents)

    override fun getActionName(context: Context) = context.getString(R.string.add_parent)

    override fun onActionClick() {
        // EXTRA_CREATE_PARENT is the only extra given, so no existing member id reaches the edit
        // screen.
        val intent = Intent(activity, MemberEditActivity::class.java).apply {
            putExtra("EXTRA_CREATE_PARENT", true)
        }
        activity?.startActivity(intent)
    }

    override fun getAnalyticsScreen() = AnalyticsScreen.PARENT_LIST
}
