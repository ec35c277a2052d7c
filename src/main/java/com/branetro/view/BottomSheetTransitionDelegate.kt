/*
 * Acts as a property delegate for a fragment's bottom sheet view and animates that sheet with the
 * fragment's lifecycle. Setting the property attaches a hideable, non-draggable
 * BottomSheetBehavior that skips the collapsed state and starts hidden. Each start hides the sheet
 * and expands it after expandDelay, each stop hides it after collapseDelay, and destroy drops the
 * behaviour.
 */
package com.branetro.view

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.reflect.KProperty

class BottomSheetTransitionDelegate<T: ViewGroup>(private val fragment: Fragment,
                                                  private val expandDelay: Long = 300L,
                                                  private val collapseDelay: Long = 150L) : LifecycleObserver {

	init {
		fragment.lifecycle.addObserver(this)
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	private fun start() {
		fragment.lifecycleScope.launch {
			// Hiding first makes the sheet expand from hidden even if it was left open; while the
			// property is unset the behaviour is null and both steps do nothing.
			bottomSheetBehaviour?.state = BottomSheetBehavior.STATE_HIDDEN
			delay(expandDelay)
			bottomSheetBehaviour?.state = BottomSheetBehavior.STATE_EXPANDED
		}
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	private fun stop() {
		fragment.lifecycleScope.launch {
			delay(collapseDelay)
			bottomSheetBehaviour?.state = BottomSheetBehavior.STATE_HIDDEN
		}
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	private fun destroy() {
		bottomSheetBehaviour = null
	}

	private var bottomSheetLayout: T? = null
	private var bottomSheetBehaviour: BottomSheetBehavior<T>? = null

	operator fun getValue(thisRef: Fragment, property: KProperty<*>): T =
		bottomSheetLayout ?: throw IllegalStateException("${property.name} read before it was set")

	operator fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
		bottomSheetLayout = value
		// BottomSheetBehavior.from throws if the view's layout params do not carry a
		// BottomSheetBehavior.
		bottomSheetBehaviour = BottomSheetBehavior.from(value).apply {
			isHideable = true
			isDraggable = false
			skipCollapsed = true
			state = BottomSheetBehavior.STATE_HIDDEN
		}
	}
}
