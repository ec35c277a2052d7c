/*
 * Serves as the base for fragments stacked in a NavigationLayout, which hands itself over through
 * onPush and is released by onPop. Push, pop and portal calls forward to that layout and do
 * nothing while it is null. The empty open hooks let subclasses react to visibility and stack
 * changes. The portal helpers fill {key} placeholders in URLs, including URLs fetched
 * asynchronously from parentRepository.
 */
package com.branetro.view

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import au.com.branetro.R
import com.branetro.helper.PortalURLParameter
import com.branetro.helper.Ui
import com.branetro.model.WebUrlKey
import com.branetro.ui.BaseFragment
import java.util.HashMap

abstract class ChildFragment : BaseFragment {

	constructor() : this(0)
	constructor(@LayoutRes id: Int) : super(id)

	@JvmField
	var navigationLayout:NavigationLayout? = null

	@CallSuper
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// onVisible fires here only if onPush ran before the view was created and the layout is
		// already visible.
		navigationLayout?.run {
			if (visibility == View.VISIBLE) {
				onVisible()
			}
		}
	}

	open fun getTitle(context: Context): String {
		return ""
	}

	open fun getActionName(context: Context): String {
		return ""
	}

	fun onPush(navigationLayout: NavigationLayout) {
		this.navigationLayout = navigationLayout
	}

	@CallSuper
	open fun onPop() {
		navigationLayout = null
	}

	open fun onActionClick() {

	}

	open fun onVisible() {

	}

	open fun onDemote() {

	}

	open fun onHidden() {

	}

	open fun onPromote() {

	}

	open fun onBackClick() {
		popFragment()
	}

	open fun requestPop() : Boolean {
		return true
	}

	fun pushFragment(fragment: ChildFragment) {
		navigationLayout?.pushChildFragment(fragment)
	}

	fun popFragment() {
		navigationLayout?.requestPopChildFragment(this)
	}

	fun pushPortalFragment(webUrlKey: WebUrlKey, title: String, url: String, animated: Boolean, addToChain: Boolean = true) {
		navigationLayout?.pushPortalFragment(webUrlKey, title, url, animated, addToChain)
	}

	/**
	 * Replaces every {key} in the order given, and a null value becomes empty; for example
	 * "a/{id}" with ("id", "7") gives "a/7".
	 */
	fun replaceUrlParameters(url: String, vararg params: Pair<String, String?>) : String {
		var outUrl = url
		params.forEach {(key, value) ->
			outUrl = outUrl.replace("{" + key + "}", value ?: "")
		}
		return outUrl
	}

	/**
	 * Does the same substitution keyed by PortalURLParameter.value; a null map returns the url
	 * unchanged.
	 */
	fun resolveURL(url: String, parameters: HashMap<PortalURLParameter, String>?): String {

		var outUrl = url

		parameters?.forEach { parameter ->
			val replacement: String = parameter.value
			val token: String = "{" + parameter.key.value + "}"

			outUrl = outUrl.replace(token, replacement)
		}

		return outUrl
	}

	/**
	 * Shows a progress dialog, then fetches the url for key. The callback ignores the result once
	 * the fragment is detached. With no url it shows the error, or a generic retry message when
	 * there is none. Otherwise it fills params and pushes with addToChain left true.
	 */
	fun pushPortalFragment(key: WebUrlKey, title: String, animated: Boolean, vararg params: Pair<String, String?>) {
		showProgressDialog("", R.string.please_wait)

		parentRepository.getWebUrl(key) { url, error ->
			if(!isAdded) return@getWebUrl

			dismissProgressDialog()

			if (url == null) {
				if(error != null) {
					error.showAsAlertDialog(requireContext())
				}
				else {
					Ui.showMessageDialog(requireContext(), "", getString(R.string.error_loading_please_try_again))
				}
			}
			else {
				val resolvedUrl: String = replaceUrlParameters(url, *params)
				pushPortalFragment(key, title, resolvedUrl, animated)
			}
		}
	}

	/**
	 * Cancel only closes the dialog; only the confirm button calls positiveClicked.
	 */
	protected fun showPrompt(title: String,
							 message: String,
							 @StringRes confirmButtonLabel: Int,
							 positiveClicked: () -> Unit) {

		AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton(R.string.cancel) { _, _ ->

				}
				.setPositiveButton(confirmButtonLabel) { _, _ ->
					positiveClicked()
				}
				.create()
				.show()
	}
}
