/*
 * Shows a single redeem button and passes a referral code to the host activity when it is tapped.
 * The code travels in the fragment arguments, set by newInstance, and is read back only at click
 * time.
 */
package com.branetro.ui.signin.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import au.com.branetro.R
import com.branetro.ui.BaseFragment

class ReferralRedeemFragment: BaseFragment() {

    companion object {
        private const val ARG_REFERRAL_CODE = "ARG_REFERRAL_CODE"

        /**
         * Use this factory rather than the constructor, or the code getter will throw on the first
         * tap.
         */
        fun newInstance(code: String): ReferralRedeemFragment {
            return ReferralRedeemFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_REFERRAL_CODE, code)
                }
            }
        }
    }

    interface ReferralRedeemListener {
        fun onRedeemClicked(code: String)
    }

    private val listener: ReferralRedeemListener?
        get() = (activity as? ReferralRedeemListener)

    private val code: String
        get() = arguments?.getString(ARG_REFERRAL_CODE, null)
                ?: throw IllegalStateException("referral code cannot be null here")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_referral_redeem, container, false)

        view.findViewById<Button>(R.id.button_redeem).setOnClickListener {
            listener?.onRedeemClicked(code)
        }

        return view
    }
}
