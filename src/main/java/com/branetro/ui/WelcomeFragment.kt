/*
 * Shows a five-page onboarding carousel that turns its own pages every ten seconds, with buttons
 * that pass sign-up or sign-in clicks to the host context. onAttach picks up the host as the
 * listener, and onViewCreated wires the pager, adapter and indicator and then starts the timer
 * coroutine. The timer is bound to the view lifecycle, so it stops when the view is destroyed.
 * onStart sets the system bar colours and the button click handlers each time the fragment becomes
 * visible.
 */
package com.branetro.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import au.com.branetro.R
import au.com.branetro.databinding.FragmentWelcomeBinding
import au.com.branetro.databinding.PageWelcomeCarouselBinding

import com.branetro.helper.setNavigationBarColor
import com.branetro.helper.setStatusBarColor
import com.branetro.view.BottomSheetTransitionDelegate
import com.branetro.view.viewBinding

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WelcomeFragment : BaseFragment(R.layout.fragment_welcome) {

    interface OnWelcomeFragmentListener {
        fun onSignUpClicked()
        fun onSignInClicked()
    }

    companion object {
        fun newInstance(): WelcomeFragment = WelcomeFragment()
    }

    private val binding by viewBinding(FragmentWelcomeBinding::bind)

    private var bottomSheetLayout: ViewGroup by BottomSheetTransitionDelegate(this)

    private var listener: OnWelcomeFragmentListener? = null

    /**
     * The order of this list is the order of the carousel pages, and its size decides where the
     * timer wraps back to the start.
     */
    private val pages: List<Page> = listOf(
        Page(
            imageRes = R.drawable.image_onboarding_1,
            title = R.string.onboarding_page_1_title,
            body = R.string.onboarding_page_1_body
        ),
        Page(
            imageRes = R.drawable.image_onboarding_2,
            title = R.string.onboarding_page_2_title,
            body = R.string.onboarding_page_2_body
        ),
        Page(
            imageRes = R.drawable.image_onboarding_3,
            title = R.string.onboarding_page_3_title,
            body = R.string.onboarding_page_3_body
        ),
        Page(
            imageRes = R.drawable.image_onboarding_4,
            title = R.string.onboarding_page_4_title,
            body = R.string.onboarding_page_4_body
        ),
        Page(
            imageRes = R.drawable.image_onboarding_5,
            title = R.string.onboarding_page_5_title,
            body = R.string.onboarding_page_5_body
        )
    )

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast leaves listener null if the host does not implement the interface, and
        // then both buttons do nothing when clicked.
        listener = context as? OnWelcomeFragmentListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.apply {
            bottomSheetLayout = binding.layoutBottomSheet

            // The adapter is set before the timer starts, so the pager's itemCount is already
            // known when the loop first compares against it.
            viewPager.adapter = WelcomeCarouselAdapter(pages)
            viewPagerIndicator.setViewPager2(viewPager)
        }

        startPageTransitionTimer()
    }

    override fun onStart() {
        super.onStart()
        setStatusBarColor(R.color.neutral_sky_blue, true)
        setNavigationBarColor(R.color.white, true)

        // These handlers are set again on every start and replace the earlier ones, so clicks are
        // not delivered twice.
        binding.buttonCreateAccount.setOnClickListener { listener?.onSignUpClicked() }
        binding.buttonSignIn.setOnClickListener { listener?.onSignInClicked() }
    }

    // Advances the carousel every 10 seconds, wrapping back to the first page
    private fun startPageTransitionTimer() = viewLifecycleOwner.lifecycleScope.launch {
        val pager = binding.viewPager

        // The first page stays on screen for a full interval before the first automatic advance.
        delay(TimeUnit.SECONDS.toMillis(10))

        // Loops until the view's lifecycleScope is cancelled. The delay call is where that
        // cancellation takes effect.
        while (true) {
            // With five pages on index 4, 4 + 1 equals itemCount 5, so the pager goes back to 0.
            // From index 2 it moves on to 3.
            pager.currentItem = if (pager.currentItem + 1 == pager.adapter?.itemCount) {
                0
            } else {
                pager.currentItem + 1
            }

            delay(TimeUnit.SECONDS.toMillis(10))
        }
    }

    /**
     * This is an inner class so that it can reach the fragment's private Page and ViewHolder
     * types.
     */
    private inner class WelcomeCarouselAdapter(
        private val pages: List<Page>
    ) : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                PageWelcomeCarouselBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
        }

        override fun getItemCount(): Int = pages.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(pages[position])
        }
    }

    /**
     * Holds resource ids, not loaded content. They are resolved only when a page is bound.
     */
    private data class Page(
        @DrawableRes val imageRes: Int,
        @StringRes val title: Int,
        @StringRes val body: Int
    )

    /**
     * Inside this holder, binding means the page binding, which hides the fragment's own binding.
     */
    private inner class ViewHolder(private val binding: PageWelcomeCarouselBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(page: Page) {
            binding.apply {
                image.setImageResource(page.imageRes)
                textTitle.setText(page.title)
                textBody.setText(page.body)
            }
        }
    }
}
