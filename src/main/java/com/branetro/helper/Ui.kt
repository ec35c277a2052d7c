/*
 * Gathers stateless Android UI helpers in one object, marked @JvmStatic so Java can call them
 * directly: dialogs, drawing a vector drawable to a bitmap, clickable or bold text spans, showing
 * and hiding the keyboard, swapping fragments, reading classpath resources, dp conversion and
 * toasts. The span helpers share a private substring-range finder and a ClickableSpan factory. The
 * public linkify wrapper builds a fresh SpannableString and hands it to the Spannable extension,
 * which attaches the span, enables link clicks and sets the text on the view. Most message-dialog
 * overloads funnel into the five-argument version.
 */
package com.branetro.helper

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.util.Pair
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import au.com.branetro.R

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.math.roundToInt

object Ui {

    @JvmStatic
    fun getBitmapFromVectorDrawable(context: Context, drawableId: Int, width: Int, height: Int): Bitmap? {
        // Returns null when the resource cannot be loaded as a drawable; width and height must be
        // positive or Bitmap.createBitmap throws.
        val drawable = AppCompatResources.getDrawable(context, drawableId) ?: return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Setting the bounds to the full bitmap scales the drawable to fill it, whatever its
        // intrinsic size.
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * This overload always makes the dialog cancellable, both by back press and by touching
     * outside.
     */
    @JvmStatic
    fun showMessageDialog(context: Context, title: String? = null, message: String, listener: DialogInterface.OnClickListener? = null) = showMessageDialog(context, true, title, message, listener)

    @JvmStatic
    fun showMessageDialog(context: Context, isCancellable: Boolean, title: String?, message: String, listener: DialogInterface.OnClickListener?) {
        AlertDialog.Builder(context)
                .setCancelable(isCancellable).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .create()
                .also { it.setCanceledOnTouchOutside(isCancellable) }
                .show()
    }

    @JvmStatic
    fun showMessageDialog(context: Context, titleId: Int, messageId: Int) = showMessageDialog(context, context.getString(titleId), context.getString(messageId), null)

    @JvmStatic
    fun showMessageDialog(context: Context, title: String?, message: String) = showMessageDialog(context, title, message, null)

    @JvmStatic
    fun showOkCancelDialog(context: Context, title: String, message: String, onOkClick: DialogInterface.OnClickListener, onCancelClick: DialogInterface.OnClickListener) {
        AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, onOkClick)
                .setNegativeButton(R.string.cancel, onCancelClick)
                .create().show()
    }

    // Makes the first occurrence of span inside raw clickable; returns a plain copy of raw if span is absent
    @JvmStatic
    fun Spannable.linkify(t: TextView, raw: String, span: String, underline: Boolean, isBold: Boolean, linkColor: Int?, block: (View) -> Unit): Spannable {
        val spannableString = SpannableString(raw)
        val indexPair = findStartEndIndices(raw, span)
        if (indexPair == null) {
            return spannableString
        }
        val clickableSpan = getClickableSpan(underline, isBold, linkColor, block)
        // The span goes on the receiver, not on the copy made above, so the caller's Spannable is
        // changed and returned.
        setSpan(clickableSpan, indexPair.first, indexPair.second, 0)
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan, so
        // onClick would never fire.
        t.movementMethod = LinkMovementMethod()
        t.setText(this, TextView.BufferType.SPANNABLE)

        return this
    }

    /**
     * When span is omitted, the whole raw text becomes the link. For example, raw "Read terms"
     * with span "terms" gives the range 5 to 10.
     */
    @JvmStatic
    @JvmOverloads
    fun linkify(t: TextView, raw: String, span: String = raw, underline: Boolean = true, isBold: Boolean = false, linkColor: Int? = null, listener: View.OnClickListener): Spannable =
            SpannableString(raw).linkify(t, raw, span, underline, isBold, linkColor) { listener.onClick(it) }

    @JvmStatic
    fun setBoldSpan(textView: TextView, text: String, boldText: String) {
        // For example, text "Please Tap here" with boldText "Tap here" yields the range 7 to 15.
        // If boldText is absent, the view is left untouched.
        val indexPair = findStartEndIndices(text, boldText) ?: return
        val spannableString = SpannableString(text)
        val boldSpan = StyleSpan(Typeface.BOLD)
        spannableString.setSpan(boldSpan, indexPair.first, indexPair.second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.setText(spannableString, TextView.BufferType.SPANNABLE)
    }

    @JvmStatic
    private fun getClickableSpan(underline: Boolean, isBold: Boolean, linkColor: Int?, block: (View) -> Unit): ClickableSpan = object : ClickableSpan() {
        override fun onClick(textView: View) = block(textView)
        // updateDrawState runs each time the span is drawn, and super is not called, so a null
        // linkColor leaves the paint's current color in place.
        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = underline
            ds.isFakeBoldText = isBold
            linkColor ?: return
            ds.color = linkColor
        }
    }

    // Start (inclusive) and end (exclusive) of the first occurrence of clickable in str, or null if absent
    @JvmStatic
    private fun findStartEndIndices(str: String, clickable: String): Pair<Int, Int>? =
            str.indexOf(clickable).takeIf { it >= 0 }?.let { Pair(it, it + clickable.length) }

    @JvmStatic
    fun displayKeyboard(editText: EditText, context: Context) {
        // Focus is requested first so the input method has a focused target for this EditText.
        editText.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, 0)
    }

    @JvmStatic
    fun dismissKeyboard(activity: Activity) {
        // Does nothing when no view in the activity has focus, since the window token comes from
        // the focused view.
        val view = activity.currentFocus ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun dismissKeyboard(activity: Activity, requestFocusView: View) {
        // The keyboard is hidden before focus moves, because hiding uses the window token of
        // whichever view is currently focused.
        dismissKeyboard(activity)
        requestFocusView.requestFocus()
    }

    @JvmStatic
    fun addToFragmentManager(containerId: Int, manager: FragmentManager, fragment: Fragment, addToBackStack: Boolean) {
        // Class name plus hash code serves both as the fragment tag and as the back-stack entry
        // name.
        val tag = fragment.javaClass.name + "@" + fragment.hashCode()
        manager.beginTransaction().run {
            setCustomAnimations(android.R.animator.fade_in,
                    android.R.animator.fade_out,
                    android.R.animator.fade_in,
                    android.R.animator.fade_out)

            // replace removes any fragments already in the container. commit is asynchronous, so
            // the fragment is not attached when this method returns.
            replace(containerId, fragment, tag)
            if (addToBackStack)
                addToBackStack(tag)

            commit()
        }
    }

    @JvmStatic
    fun resourceContent(filePath: String): String = buildString {
        // The path is resolved by the class loader. A missing resource gives an empty string, and
        // each line read ends with "\n".
        Ui::class.java.getResourceAsStream(filePath)?.let { BufferedReader(InputStreamReader(it)) }?.run {
            forEachLine { append(it).append("\n") }
            close()
        }
    }

    /**
     * Uses the system display density, so 16 dp at density 2.625 gives 42 px after rounding.
     */
    fun toPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()

    fun Context.toast(message: String, duration: Int = Toast.LENGTH_SHORT) = Toast.makeText(this, message, duration).show()

    fun Fragment.toast(message: String, duration: Int = Toast.LENGTH_SHORT) {
        // Shows nothing while the fragment has no context; inside run, toast resolves to the
        // Context extension above.
        context?.run {
            toast(message, duration)
        }
    }

}
