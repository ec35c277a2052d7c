/*
 * Keeps a back stack of ChildFragment instances inside a FrameLayout and drives a title bar from
 * whichever fragment is on top. initializeView inflates the bar, binds its views, gives the
 * inflated container the caller's id and pushes the root fragment. pushChildFragment adds a
 * fragment and hides the old top in one transaction. requestPopChildFragment removes the top and
 * shows the next one, or finishes the activity when that is allowed. The stack is saved as
 * fragment tags, and restoring it looks those tags up in the activity's fragment manager, so an
 * activity must be set first.
 */
package com.branetro.view

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import au.com.branetro.R
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import com.branetro.model.WebUrlKey
import com.branetro.ui.PortalFragment
import java.util.ArrayList
import java.util.Deque
import java.util.LinkedList
import org.apache.commons.lang3.StringUtils

class NavigationLayout : FrameLayout {

    /**
     * The head of the deque is the visible fragment: pushes use addFirst, and peek and poll read
     * the head.
     */
    private val fragments: Deque<ChildFragment> = LinkedList()
    val topMostFragment: ChildFragment?
        get() = fragments.peek()

    val stackSize: Int get() = fragments.size

    private var activity: AppCompatActivity? = null
    private var fragmentContainerId: Int = 0

    /**
     * When true, back on a one-fragment or empty stack finishes the activity, and the back button
     * is shown with a close icon.
     */
    private var canDismissActivity: Boolean = false

    var rootChildFragment: ChildFragment? = null
        private set

    @BindView(R.id.title) lateinit var title: TextView

    @BindView(R.id.action) lateinit var action: Button

    @BindView(R.id.back) lateinit var back: ImageButton


    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Returning early on an unchanged value means the top fragment hears onVisible or onHidden
     * only on a real change, and only while it is added and visible.
     */
    override fun setVisibility(visibility: Int) {
        if (this.visibility == visibility) return
        super.setVisibility(visibility)

        val fragment = topMostFragment
        if (fragment == null || !fragment.isAdded ||!fragment.isVisible) return

        if (visibility == View.VISIBLE) {
            fragment.onVisible()
        } else {
            fragment.onHidden()
        }

    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        val ss = SavedState(superState)

        // Iteration starts at the head, so the saved tags run from top to bottom.
        fragments.forEach {
            if (it != null) {
                ss.fragments.add(it.tag)
            }
        }

        return ss
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        val ss = state as SavedState
        super.onRestoreInstanceState(ss.superState)
        restoreFragments(ss.fragments)
    }

    fun setActivity(activity: AppCompatActivity) {
        this.activity = activity
    }

    /**
     * Each tag is appended at the tail in list order, which rebuilds the top-first order that
     * onSaveInstanceState wrote. A tag with no matching fragment is skipped, and nothing happens
     * before an activity is set.
     */
    fun restoreFragments(tags: List<String?>?) {

        if (tags == null) return
        val act = this.activity ?: return

        val manager = act.supportFragmentManager
        tags.forEach { tag ->
            val fragment = manager.findFragmentByTag(tag) ?: return@forEach
            val cf = fragment as ChildFragment
            fragments.add(cf)
            cf.navigationLayout = this
        }

        updateUi()

    }

    /**
     * After the first call the activity is set, so viewIsInitialized is true and any later call
     * returns here; a prior setActivity call also makes it return here.
     */
    fun initializeView(activity: AppCompatActivity, rootChildFragment: ChildFragment?, @IdRes fragContainer: Int, canDismissActivity: Boolean) {
        if (viewIsInitialized()) return

        this.activity = activity
        this.fragmentContainerId = fragContainer
        this.canDismissActivity = canDismissActivity

        activity.layoutInflater.inflate(R.layout.navigation_layout, this, true)
        ButterKnife.bind(this)
        // fragmentContainerId is used in every add transaction, so the container view must carry
        // that id.
        if (fragContainer != R.id.container) {
            findViewById<View>(R.id.container)?.id = fragContainer
        }


        if (rootChildFragment != null) {
            this.rootChildFragment = rootChildFragment
            pushChildFragment(rootChildFragment)
        }

        updateUi()
    }

    fun viewIsInitialized() = activity != null

    /**
     * The loop ends only when one fragment remains, so each popFragment call on the top must take
     * that fragment off this stack.
     */
    fun popToRootFragment() {
        while (fragments.size > 1) {
            fragments?.peek()?.popFragment()
        }
    }


    @OnClick(R.id.back)
    fun onNavBarBackOrCancelClick() {
        fragments.peek()?.onBackClick()
    }

    @OnClick(R.id.action)
    fun onNavBarActionClick() {
        if (fragments.size == 0) return
        fragments.peek()?.onActionClick()
    }

    /**
     * The tag is the class name, '@' and the hash code, and it is the value onSaveInstanceState
     * stores and restoreFragments looks up. The previous top gets onDemote and is hidden in the
     * same transaction, so only one fragment is shown.
     */
    fun pushChildFragment(fragment: ChildFragment) {
        val demotedFrag = if (fragments.size == 0) null else fragments.peek()
        fragments.addFirst(fragment)

        activity?.supportFragmentManager?.apply {
            var transaction = beginTransaction()
                    .add(fragmentContainerId, fragment, "${fragment::class.java.name}@${fragment.hashCode()}")

            if (demotedFrag != null) {
                demotedFrag.onDemote()
                transaction = transaction.hide(demotedFrag)
            }
            transaction.commit()
        }
        fragment.onPush(this)

        // A PortalFragment push leaves the title and buttons as they are.
        if (fragment !is PortalFragment) {
            updateUi()
        }
    }

    fun createPortalFragment(webUrlKey: WebUrlKey, title: String, url: String, useCurrentSession: Boolean, showBack: Boolean): PortalFragment {
        val fragment = PortalFragment()
        fragment.arguments = PortalFragment.makeExtras(url, useCurrentSession, webUrlKey.screenName, title, showBack)
        return fragment
    }

    fun pushPortalFragment(webUrlKey: WebUrlKey, title: String, url: String, useCurrentSession: Boolean, showBack: Boolean) {
        val fragment = createPortalFragment(webUrlKey, title, url, useCurrentSession, showBack)
        pushChildFragment(fragment)
    }

    /**
     * Returns true when the back request was handled. For example, with three fragments and the
     * requestor on top, the top is polled and removed, the second is shown and promoted, and the
     * title is refreshed. With one fragment, the activity finishes only if canDismissActivity is
     * set and shouldPop agrees.
     */
    fun requestPopChildFragment(requestor: ChildFragment?): Boolean {
        val size = fragments.size
        when (size) {
            0 -> {
                return if (canDismissActivity) {
                    activity?.finish()
                    true
                } else {
                    false
                }
            }

            else -> {
                // The top fragment can consume back first, for example to handle it internally,
                // before any pop is considered.
                if (fragments.peek()?.onBackPressed() == true)
                    return true

                if (size == 1) {
                    if (canDismissActivity && shouldPop(requestor)) {
                        activity?.finish()
                        return true
                    }

                    return false
                } else {

                    if (!shouldPop(requestor)) return false
                    // Polling before the transaction is built lets peek return the fragment below,
                    // which becomes the new top.
                    val poppable = fragments.poll()
                    val target = fragments?.peek()
                    if (poppable != null && target != null) {
                        activity?.supportFragmentManager?.apply {
                            beginTransaction()
                                    .remove(poppable)
                                    .show(target)
                                    .commit()
                        }
                    }

                    poppable?.onPop()
                    target?.onPromote()
                    title.text = target?.getTitle(context)

                    updateUi()
                    return true
                }

            }
        }
    }

    /**
     * A pop goes ahead when the requestor is the top fragment itself, compared by identity, or
     * when the top agrees through requestPop.
     */
    private fun shouldPop(fragment: ChildFragment?) : Boolean {
        return fragments.peek() === fragment || fragments.peek()?.requestPop() == true
    }

    private fun updateUi() {
        val max = fragments.size
        // With one fragment and canDismissActivity, the button shows the close icon. With three
        // fragments, it shows the back arrow. With one fragment and no dismissal, it is gone.
        val showBackButton = max > 1 || canDismissActivity

        updateTitle()
        when {
            showBackButton -> {
                back.visibility = View.VISIBLE
                back.isEnabled = true
                if (max <= 1) {
                    back.setImageResource(R.drawable.ic_close_black_24dp)
                } else {
                    back.setImageResource(R.drawable.icon_back_arrow_mono_normal)
                }
            }

            else -> {
                back.visibility = View.GONE
            }
        }
        updateActionButton()
    }

    fun updateActionButton() {
        val fragment = if (fragments.size == 0) null else fragments.peek()
        val text = (fragment?.getActionName(context)) ?: ""

        // A null or blank action name hides the button; its text is set only while it is shown.
        action.visibility = if (StringUtils.isBlank(text)) GONE else VISIBLE

        if (action.visibility == VISIBLE) {
            action.text = text
        }
    }

    fun updateTitle() {
        this@NavigationLayout.topMostFragment?.let {
            val titleText = it.getTitle(context)
            title.text = titleText
        }
    }

    /**
     * Carries the stack's fragment tags, top first, alongside the view's own saved state.
     */
    private class SavedState : View.BaseSavedState {

        val fragments: MutableList<String?> = ArrayList()

        constructor(superState: Parcelable?) : super(superState)

        /**
         * Reads the list after the super state, matching the order writeToParcel writes them.
         */
        private constructor(source: Parcel) : super(source) {
            source.readStringList(fragments)
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeStringList(fragments)
        }

        companion object CREATOR : Parcelable.Creator<SavedState> {
            override fun createFromParcel(parcel: Parcel): SavedState {
                return SavedState(parcel)
            }

            override fun newArray(size: Int): Array<SavedState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
