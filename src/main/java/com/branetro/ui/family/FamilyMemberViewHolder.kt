/*
 * Binds a ZoneMember into a list row, showing a photo or letter drawable, the first name, a
 * control bar driven by a per-bind state provider, and an extra-info line. A runnable posted at
 * construction re-posts itself to recompute that line each second for whichever member is bound.
 * Row and control-bar clicks go to the listener, but only once setZoneMember has run. An animated
 * bind loops a pulse on the background, and a plain bind stops it and restores the alpha read from
 * the layout.
 */
package com.branetro.ui.family

import android.content.Context
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import au.com.branetro.R

import com.branetro.helper.ContextResourceProvider
import com.branetro.helper.Time
import com.branetro.model.ZoneMember
import com.branetro.repository.ParentRepository
import com.branetro.view.CircularImageView
import com.branetro.view.controlbar.ControlBar
import com.branetro.view.controlbar.ControlBarParentStateProvider

class FamilyMemberViewHolder constructor(
    private val repository: ParentRepository,
    private val listener: OnFamilyMemberListener,
    private val containingView: View
) : RecyclerView.ViewHolder(containingView) {

    private val context: Context = containingView.context

    private val profileImageView: CircularImageView = containingView.findViewById(R.id.profile_photo_image)
    private val name: TextView = containingView.findViewById(R.id.profile_name)
    private val extraInfo: TextView = containingView.findViewById(R.id.extra_info)
    private val background: View = containingView.findViewById(R.id.profile_photo_background)
    private val controlBar: ControlBar = containingView.findViewById(R.id.control_bar)
    /**
     * Read at inflation, before any animation alters it, so a non-animated bind can return the
     * background to its layout alpha.
     */
    private val restingAlpha: Float = background.alpha

    /**
     * Null until the first setZoneMember, so row clicks do nothing and the extra info stays empty.
     */
    private var member: ZoneMember? = null

    interface OnFamilyMemberListener {
        fun onMemberClick(member: ZoneMember)
        fun onMemberControlBarClick(member: ZoneMember)
    }

    /**
     * Reschedules itself, so the extra info is recomputed about once a second while the view is
     * attached, without a rebind.
     */
    private val refreshRunnable: Runnable = object : Runnable {
        override fun run() {
            updateExtraInfo()
            containingView.postDelayed(this, 1000L)
        }
    }

    init {
        containingView.setOnClickListener { _ ->
            member?.let { listener.onMemberClick(it) }
        }
        // Posted once per holder rather than per bind, so rebinding does not stack extra refresh
        // loops.
        containingView.postDelayed(refreshRunnable, 1000L)
    }

    fun setZoneMember(member: ZoneMember, animate: Boolean) {
        this.member = member

        updateViews()

        if (animate) {
            startAnimation()
        } else {
            // A cancelled animator does not run its end action, so this breaks the startAnimation
            // loop before the background is reset.
            background.animate().cancel()
            background.scaleX = 1.0f
            background.scaleY = 1.0f
            background.alpha = restingAlpha
        }
    }

    private fun startAnimation() {
        background.scaleX = 1.0f
        background.scaleY = 1.0f
        // Each cycle starts at 0.65 alpha and grows to 1.45x while fading to zero over one second,
        // then the end action starts the next cycle.
        background.alpha = 0.65f

        background.animate()
            .scaleX(1.45f)
            .scaleY(1.45f)
            .alpha(0.0f)
            .setDuration(1000L)
            .setInterpolator(LinearInterpolator())
            .withEndAction { startAnimation() }
            .start()
    }

    private fun updateViews() {

        val member: ZoneMember = member ?: return

        // Image and name views carry the bound member as their tag.
        profileImageView.tag = member
        val profilePhoto = member.getProfilePhoto(context)
        if (profilePhoto == null) {
            profileImageView.setImageDrawable(member.getProfileLetterDrawable(context))
        } else {
            profileImageView.setImageBitmap(profilePhoto)
        }

        name.text = member.firstName
        name.tag = member

        val resourceProvider = ContextResourceProvider(context)
        // A fresh provider is built on each bind, so the control bar reflects this member rather
        // than one bound earlier to the recycled row.
        val stateProvider = ControlBarParentStateProvider(repository, member, resourceProvider, Time())
        controlBar.setProvider(stateProvider)

        // Captures the member of this bind, not the field, so the click reports the member the bar
        // was built for.
        controlBar.setOnClickListener { listener.onMemberControlBarClick(member) }
        controlBar.refresh()

        updateExtraInfo()
    }

    private fun updateExtraInfo() {
        // Falls back to an empty string when no member is bound or it has no override info.
        extraInfo.text = member?.getAccessOverrideInfo(context, Time()) ?: ""
    }
}
