package com.branetro.view

import android.view.View
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Property delegate giving a fragment the binding of its current view, made with [bind] on first
 * read and made anew once the fragment has a new view. Read it only while the view exists.
 */
fun <T> Fragment.viewBinding(bind: (View) -> T): ReadOnlyProperty<Fragment, T> = ViewBindingDelegate(bind)

private class ViewBindingDelegate<T>(private val bind: (View) -> T) : ReadOnlyProperty<Fragment, T> {

	private var boundView: View? = null
	private var binding: T? = null

	override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
		val view = thisRef.requireView()
		binding?.let { if (view === boundView) return it }
		return bind(view).also {
			boundView = view
			binding = it
		}
	}
}
