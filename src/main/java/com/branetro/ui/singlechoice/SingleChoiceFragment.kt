/*
 * Shows a dialog listing labelled options and reports which one the user taps. Callers build the
 * argument bundle with makeArgs or a show helper. onCreate reads the option array back, and
 * onViewCreated adds one row per option, with the row's index stored in its tag. A tap passes that
 * index to the overridable onItemClick, which hands the matching option to the first listener
 * found, and then the dialog is dismissed.
 */
package com.branetro.ui.singlechoice

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import au.com.branetro.R
import com.branetro.helper.FormatUtils
import java.io.Serializable

@Suppress("unused")
open class SingleChoiceFragment : DialogFragment() {


	private lateinit var options: Array<Option>
	/**
	 * Serializable so that a whole array of options can travel in the argument bundle; the value
	 * may be null.
	 */
	data class Option(val label: String, private val _value: Serializable?) : Serializable {
		// The cast is unchecked, so callers must ask for the type that was stored; a mismatch only
		// fails where the result is used as that type.
		@Suppress("UNCHECKED_CAST")
		fun <T> getValue() : T {
			return _value as T
		}
	}

	interface OnItemClickListener {
		fun onSingleChoiceSelected(fragment: SingleChoiceFragment, requestCode: Int, position: Int, option: Option)
	}

	/**
	 * Looked up on each tap in this order: the dialog itself for subclasses, then its target
	 * fragment, parent fragment and activity. If none implements the interface, the tap only
	 * dismisses.
	 */
	private val listener: OnItemClickListener?
		get() = this as? OnItemClickListener ?: targetFragment as? OnItemClickListener ?: parentFragment as? OnItemClickListener ?: activity as? OnItemClickListener

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Missing or wrongly typed arguments give an empty array, so no rows are shown.
		options = (requireArguments().getSerializable(EXTRA_OPTIONS) as? Array<Option>) ?: arrayOf()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
							  savedInstanceState: Bundle?): View {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_single_choice_select, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		val content: ViewGroup = view.findViewById(R.id.content)

		options.withIndex().forEach { (i, option) ->
			val item: View = layoutInflater.inflate(R.layout.single_choice_list_item, content, false)


			content.addView(item)

			item.findViewById<TextView>(R.id.text).also { textView ->
				textView.text = option.label
				// Read back as the option's index when the row is tapped.
				textView.tag = i
				textView.setOnClickListener { onItemClick(it) }
			}
		}

		// -1 means no icon was given, so the layout's own image stays.
		val iconResource = arguments?.getInt(ICON_RESOURCE, -1) ?: -1
		if (iconResource != -1) {
			view.findViewById<AppCompatImageView>(R.id.icon).setImageResource(iconResource)
		}
		// Skipped when the layout has no description view.
		view.findViewById<TextView>(R.id.description)?.run {
			text = arguments?.getString(DESCRIPTION)
		}
	}

	private fun onItemClick(view: View) {
		// The listener is notified before the dialog closes.
		onItemClick(view.tag as Int)
		dismiss()
	}

	protected open fun onItemClick(position: Int) {
		listener?.onSingleChoiceSelected(this, targetRequestCode, position, options[position])
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val dialog = super.onCreateDialog(savedInstanceState)
		// Tapping outside cancels the dialog without notifying any listener.
		dialog.setCanceledOnTouchOutside(true)

		return dialog
	}

	override fun getTheme(): Int {
		return R.style.dialog_transparent
	}

	companion object {
		private const val EXTRA_OPTIONS = "EXTRA_OPTIONS"
		private const val ICON_RESOURCE = "ICON_RESOURCE"
		private const val DESCRIPTION = "DESCRIPTION"
		fun makeArgs(options: List<Option>, iconResource: Int, description: String?): Bundle {
			return Bundle().apply {
				putSerializable(EXTRA_OPTIONS, options.toTypedArray())
				putString( DESCRIPTION, description)
				putInt( ICON_RESOURCE, iconResource)
			}
		}
		fun show(activity: AppCompatActivity, options: List<Option>, iconResource: Int, description: String?) : SingleChoiceFragment{
			val dialogFragment = SingleChoiceFragment().apply {
				arguments = makeArgs(options, iconResource, description)
			}
			dialogFragment.show(activity.supportFragmentManager, null)
			return dialogFragment
		}
		fun show(fragment: Fragment, requestCode: Int, options: List<Option>, iconResource: Int, description: String?) : SingleChoiceFragment{
			val dialogFragment = SingleChoiceFragment().apply {
				arguments = makeArgs(options, iconResource, description)
			}
			// The caller fragment becomes the target, so it receives the choice with this
			// requestCode. The activity overload sets no target.
			dialogFragment.setTargetFragment(fragment, requestCode)
			dialogFragment.show(fragment.parentFragmentManager, null)
			return dialogFragment
		}

		/**
		 * Each number is kept as the option's value. For example, the third row returns 60 from
		 * getValue<Int>().
		 */
		fun makeDurationOptions(context: Context) =  listOf(15, 30, 60, 120, -1).map{
			Option(FormatUtils.formatDuration(context, it), it)
		}
	}
}
