/*
 * Asks who uses this device and reports the answer to the host activity through
 * WhoIsUsingThisDeviceListener. The layout comes from the Fragment constructor, so there is no
 * onCreateView. The fragment sets a move animation as its shared element enter transition and
 * hands its bottom sheet layout to BottomSheetTransitionDelegate. The back button pops the parent
 * fragment manager's back stack instead of sending a response.
 */
package com.branetro.ui.signin.fragments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.transition.TransitionInflater
import au.com.branetro.R
import au.com.branetro.databinding.FragmentWhoIsUsingThisDeviceBinding
import com.branetro.helper.setNavigationBarColor
import com.branetro.helper.setStatusBarColor
import com.branetro.view.BottomSheetTransitionDelegate
import com.branetro.view.viewBinding

class WhoIsUsingThisDeviceFragment
    : Fragment(R.layout.fragment_who_is_using_this_device) {

    // Resolved on the first button tap and then cached. The cast is unchecked, so the host
    // activity must implement the listener or the tap throws ClassCastException.
    private val listener by lazy {  activity as WhoIsUsingThisDeviceListener }

    private val binding by viewBinding(FragmentWhoIsUsingThisDeviceBinding::bind)

    // Assigned in onViewCreated; the delegate receives the bottom sheet view from the binding
    // there.
    private var bottomSheetLayout: ViewGroup by BottomSheetTransitionDelegate(this)

    interface WhoIsUsingThisDeviceListener {
        fun onWhoIsUsingThisDeviceResponse(response: WhoIsUsingThisDeviceResponse)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The standard platform move transition animates shared elements into their place in this
        // layout.
        sharedElementEnterTransition = TransitionInflater.from(context)
            .inflateTransition(android.R.transition.move)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The status bar and navigation bar are both set from here each time the view is created.
        setStatusBarColor(R.color.neutral_sky_blue, true)
        setNavigationBarColor(R.color.white, true)

        bottomSheetLayout = binding.layoutBottomSheet

        binding.buttonBack.setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        binding.buttonManageMyFamily.setOnClickListener {
            listener.onWhoIsUsingThisDeviceResponse(WhoIsUsingThisDeviceResponse.MANAGE_MY_FAMILY)
        }

        binding.buttonProtectThisDevice.setOnClickListener {
            listener.onWhoIsUsingThisDeviceResponse(WhoIsUsingThisDeviceResponse.PROTECT_THIS_DEVICE)
        }
    }
}
