/*
 * Shows the family's zone members as a grid and, from taps, opens member details, control changes,
 * child creation or the parent list. The view model is built by a local factory from
 * parentRepository and time. Its children, subscription and isRefreshing LiveData are observed
 * with the view lifecycle and drive the grid, the banners and the swipe spinner. Members are
 * refreshed on resume, on becoming visible and on swipe, and onPromote and onVisible rebind the
 * last known list.
 */
package com.branetro.ui.family

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import au.com.branetro.R
import com.branetro.analytics.AnalyticsScreen
import com.branetro.model.ZoneMember
import com.branetro.network.model.SubscriptionDto
import com.branetro.ui.ParentListFragment
import com.branetro.ui.PremiumUpgradeFragment
import com.branetro.ui.SetUpChildDeviceActivity
import com.branetro.ui.changecontrol.ChangeControlFragment
import com.branetro.ui.memberdetail.MemberDetailFragment
import com.branetro.ui.memberedit.MemberEditActivity
import com.branetro.view.ChildFragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.android.synthetic.main.fragment_family.*

class FamilyFragment : ChildFragment(R.layout.fragment_family), FamilyMemberViewHolder.OnFamilyMemberListener {

    private var fixedFooter: View? = null

    private val TAG = FamilyFragment::class.java.simpleName

    override fun getAnalyticsScreen(): AnalyticsScreen = AnalyticsScreen.FAMILY

    // The factory ignores modelClass and always builds FamilyFragmentViewModel. Because viewModels
    // is lazy, it runs at the first access to viewModel, so parentRepository and time are read
    // then.
    private val factory: ViewModelProvider.Factory = object: ViewModelProvider.Factory{
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return FamilyFragmentViewModel(parentRepository, time) as T
        }
    }

    private val viewModel by viewModels<FamilyFragmentViewModel> { factory }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpFooter()

        recyclerView.adapter = Adapter()
        // The column count comes from a resource integer, so it can differ between screen
        // configurations.
        recyclerView.layoutManager = GridLayoutManager(view.context, resources.getInteger(R.integer.family_layout_span_count))

        family_swipe_refresh.setOnRefreshListener { viewModel.refresh() }

        viewModel.children.observe(viewLifecycleOwner, Observer { updateMembersUi(it)})
        // Null subscriptions are skipped, so the banners keep whatever visibility the layout or an
        // earlier update gave them.
        viewModel.subscription.observe(viewLifecycleOwner, Observer { subscription ->
            subscription?.let { updateInsightsBanner(it) }
        })

        viewModel.isRefreshing.observe(viewLifecycleOwner, Observer {isRefreshing ->
            family_swipe_refresh.isRefreshing = isRefreshing
        })
    }

    override fun onResume() {
        super.onResume()
        // Called here and in onVisible; the view model decides whether an update is actually
        // needed.
        viewModel.autoUpdateMembersIfNecessary()
    }

    // Pushes ParentListFragment with an empty argument bundle.
    private val footerOnClickedListener = View.OnClickListener {
        val bundle = Bundle()
        val parentListFragment = ParentListFragment()
        parentListFragment.arguments = bundle
        pushFragment(parentListFragment)
    }

    private fun setUpFooter() {
        fixedFooter = fixed_parent_footer
            .also { it.setOnClickListener(footerOnClickedListener) }
    }

    // With 0 used entitlements the setup banner shows and the upgrade banner hides. With, say, 2
    // used, the setup banner hides and the upgrade banner shows only when isEligibleForUpgrade is
    // true.
    private fun updateInsightsBanner(subscription : SubscriptionDto) {
        val usedEntitlements : Int = subscription.getUsedEntitlements()
        //Show banner or upsell if we have not already set up anything
        if (usedEntitlements == 0) {
            setup_child_device_banner_container.visibility = View.VISIBLE
            // The listener is set again on every subscription update, replacing the previous one.
            setup_child_device_banner_container.setOnClickListener {
                val intent = Intent(activity, SetUpChildDeviceActivity::class.java)
                startActivity(intent)
            }
            insights_upgrade_banner.visibility = View.GONE
        }
        else {
            //User already set something up so hide Setup child device screen
            setup_child_device_banner_container.visibility = View.GONE
            // The description view is looked up inside the upgrade banner, and its text is
            // formatted with products_name.
            val description : TextView = insights_upgrade_banner.findViewById(R.id.description)
            //Show what upsell would look like, but only if they are eligible
            if (subscription.isEligibleForUpgrade) {
                //Show insights upgrade
                insights_upgrade_banner.setOnClickListener {
                    pushFragment(PremiumUpgradeFragment())
                }
                val descriptionText = getString(R.string.insight_upgrade_description,
                    getString(R.string.products_name))
                description.text = SpannableString.valueOf(descriptionText)

                insights_upgrade_banner.visibility = View.VISIBLE
            }
            else {
                insights_upgrade_banner.visibility = View.GONE
            }
        }
    }

    override fun getTitle(context: Context): String {
        return context.getString(R.string.family)
    }

    override fun getActionName(context: Context): String {
        return "+ ${context.getString(R.string.child)}"
    }

    override fun onActionClick() {
        startChildCreation()
    }

    override fun onPromote() {
        // Rebinds the cached list without asking for new data; orEmpty covers the case where no
        // list has arrived yet.
        updateMembersUi(viewModel.children.value.orEmpty())
    }

    override fun onVisible() {
        viewModel.autoUpdateMembersIfNecessary()
        updateMembersUi(viewModel.children.value.orEmpty())
    }

    private fun updateMembersUi(list: List<ZoneMember>) {
        // Returns quietly when the adapter is not this fragment's Adapter, so nothing is bound.
        val recyclerViewAdapter = recyclerView.adapter as? Adapter ?: return
        // Highlight the only child until the member details tutorial has been seen
        val firstChild = if (parentRepository.hasSeenTutorial("member_details") || list.size != 1) null else {
            list[0]
        }
        recyclerViewAdapter.setMembers(list, firstChild)
    }

    private fun startChildCreation() {
        val intent = Intent(activity, MemberEditActivity::class.java)
            .putExtra("EXTRA_CREATE_PARENT", false)
        activity?.startActivity(intent)
    }

    override fun onMemberClick(member: ZoneMember) {
        val memberDetails = MemberDetailFragment()
        memberDetails.arguments = Bundle().apply {
            putString("EXTRA_MEMBER_ID", member.id)
        }
        pushFragment(memberDetails)
        // The tutorial is marked seen after the push, so the next updateMembersUi call stops
        // highlighting the single member.
        parentRepository.setTutorialSeen("member_details", true)
    }

    override fun onMemberControlBarClick(member: ZoneMember) {
        ChangeControlFragment
            .show(parentFragmentManager, member)
    }

    // An inner class, so it can use the fragment's parentRepository and layoutInflater and pass
    // the fragment itself as the member click listener.
    private inner class Adapter : RecyclerView.Adapter<FamilyMemberViewHolder>() {

        private var children = emptyList<ZoneMember>()

        private var highlightedMember: ZoneMember? = null

        @SuppressLint("NotifyDataSetChanged")
        fun setMembers(children: List<ZoneMember>, highlightedMember: ZoneMember?) {
            this.children = children
            this.highlightedMember = highlightedMember
            // Every call rebinds all rows, without any diffing between the old and new lists.
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return children.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FamilyMemberViewHolder {
            return FamilyMemberViewHolder(
                parentRepository,
                this@FamilyFragment,
                layoutInflater.inflate(R.layout.family_zone_member, parent, false)
            )
        }

        override fun onBindViewHolder(holder: FamilyMemberViewHolder, position: Int) {
            val zoneMember = children[position]
            // Matching is by id, so the highlight still applies when the list holds a new object
            // with the same id.
            holder.setZoneMember(zoneMember, zoneMember.id == highlightedMember?.id)
        }
    }
}
