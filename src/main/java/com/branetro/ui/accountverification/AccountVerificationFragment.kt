/*
 * Collects a six-digit verification code through a hidden edit text, mirrors it into six pin
 * views, and passes it to a view model built from the AuthToken argument. Every edit goes to
 * viewModel.onCodeChanged, and the view model answers with ViewState, which render draws, and
 * ViewEvent, which drives the keypad, loading dialog, snackbar and host callback. Instances must
 * come from newInstance, because the view model factory throws without the token. Input listeners
 * are attached in onStart, which also offers a code from the clipboard and raises the keypad.
 */
package com.branetro.ui.accountverification

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.SpannableString
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import au.com.branetro.R
import au.com.branetro.databinding.FragmentAccountVerificationBinding
import com.branetro.helper.Ui
import com.branetro.helper.setNavigationBarColor
import com.branetro.helper.setStatusBarColor
import com.branetro.network.AuthToken
import com.branetro.ui.BaseActivity
import com.branetro.ui.BaseFragment
import com.branetro.ui.accountverification.AccountVerificationViewModel.ViewEvent
import com.branetro.ui.accountverification.AccountVerificationViewModel.ViewState
import com.branetro.view.BottomSheetTransitionDelegate
import com.branetro.view.viewBinding
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class AccountVerificationFragment : BaseFragment(R.layout.fragment_account_verification) {

  private val binding by viewBinding(FragmentAccountVerificationBinding::bind)
  private var bottomSheetLayout: ViewGroup by BottomSheetTransitionDelegate(this)
  /**
   * The factory runs only on first access to viewModel, so a missing token surfaces there as
   * IllegalArgumentException, not when the fragment is constructed.
   */
  private val viewModel: AccountVerificationViewModel by viewModels {
    val authToken = arguments?.getSerializable(ARG_AUTH_TOKEN) as? AuthToken
        ?: throw IllegalArgumentException("Missing argument in bundle: AuthToken")
    AccountVerificationViewModelFactory(authToken)
  }
  private val email by lazy { arguments?.getString(ARG_EMAIL) }
  private var listener: AccountVerificationListener? = null

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // If the host activity does not implement the listener, this stays null and
    // AccountVerificationSuccessful has no effect.
    listener = activity as? AccountVerificationListener
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setStatusBarColor(R.color.neutral_sky_blue, animate = true)
    setNavigationBarColor(R.color.white, animate = true)

    bottomSheetLayout = binding.layoutBottomSheet
    binding.buttonBack.setOnClickListener {
      activity?.supportFragmentManager?.popBackStack()
    }
    binding.textDescription.setText(getString(R.string.account_verification_description, email))

    // The email is wrapped in bold tags before HTML parsing; this assignment replaces the text set
    // on the line above.
    binding.textDescription.text =
        Html.fromHtml(
            getString(R.string.account_verification_email_sent, "<b>$email</b>"),
            Html.FROM_HTML_MODE_LEGACY)

    // launchWhenStarted suspends collection while the view lifecycle is below STARTED, so render
    // only runs while the fragment is visible.
    viewLifecycleOwner.lifecycleScope.launchWhenStarted {
      viewModel.viewState.collect {
        Log.d(TAG, it.toString())
        render(it)
      }
    }
    viewLifecycleOwner.lifecycleScope.launchWhenStarted {
      viewModel.viewEvent.collect {
        Log.d(TAG, it.toString())
        // Object events are matched by equality; ShowMessage is matched by type because it carries
        // its own text.
        when {
          it == ViewEvent.ShowKeypad         -> showKeypad()
          it == ViewEvent.HideKeypad         -> hideKeypad()
          it == ViewEvent.ShowLoadingDialog  -> (activity as? BaseActivity)?.showProgressDialog()
          it == ViewEvent.HideLoadingDialog  -> (activity as? BaseActivity)?.dismissProgressDialog()
          it == ViewEvent.EmailSent          -> showMessage(getString(R.string.account_verification_email_sent, email))
          it == ViewEvent.AccountVerificationSuccessful -> listener?.onAccountVerified()
          it is ViewEvent.ShowMessage        -> showMessage(it.text)
          else -> { /* ignore other events */ }
        }
      }
    }
  }

  override fun onStart() {
    super.onStart()
    // Clearing the field restarts entry; the text watcher then reports an empty code to the view
    // model.
    binding.overlayPinDisplay.setOnClickListener {
      binding.invisibleEditText.setText("")
      showKeypad()
    }
    binding.buttonSubmit.setOnClickListener {
      submit()
    }
    // Returning true consumes every editor action, not only Done, so the keyboard's own handling
    // never runs.
    binding.invisibleEditText.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        submit()
      }
      true
    }
    // Programmatic changes such as setText and the clipboard append also pass through here, so the
    // view model sees every value the field holds.
    binding.invisibleEditText.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        viewModel.onCodeChanged(s?.toString() ?: "")
      }
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
    Ui.linkify(
        binding.textResendCode,
        getString(R.string.account_verification_resend_code),
        getString(R.string.account_verification_resend_code_link_component),
        isBold = false,
        linkColor = requireContext().getColor(R.color.action_primary)
    ) {
      viewModel.onResendCodeClicked()
    }
    // Paste a six-digit code from the clipboard if nothing has been typed yet
    view?.post {
      // Posting defers the clipboard read until the view's message queue runs it, after the
      // listeners above are in place.
      val clipboardManager =
          requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      // The code is pasted only into an empty field, so a partly typed code is never extended.
      val codeContent = checkClipboardForCode(clipboardManager)
          ?.takeIf { binding.invisibleEditText.text.isEmpty() }

      codeContent?.let { binding.invisibleEditText.append(it) }
    }
    // This uses the fragment's scope, so showKeypad guards with isAdded in case the fragment has
    // been detached by the time the delay ends.
    lifecycleScope.launch {
      delay(100)
      showKeypad()
    }
  }

  /**
   * Draws the whole screen from one state object, so every state emission redraws all of it.
   */
  private fun render(state: ViewState) {
    updatePinDisplay(state.code)
    updateErrorMessage(state.error)
    binding.buttonSubmit.isEnabled = state.canSubmit
  }

  private fun submit() {
    // Reads the field directly, so submission uses the text as typed rather than any stored state.
    val code = binding.invisibleEditText.text?.toString() ?: ""
    viewModel.onSubmitClicked(code)
  }

  private fun showKeypad() {
    // Returns early while detached, because focus and the input method need a live context.
    if (!isAdded) return
    binding.invisibleEditText.requestFocus()
    (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.run {
      showSoftInput(
          binding.invisibleEditText,
          InputMethodManager.SHOW_IMPLICIT,
      )
    }
  }

  private fun hideKeypad() {
    (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.run {
      hideSoftInputFromWindow(
          binding.invisibleEditText.windowToken,
          0,
      )
      binding.invisibleEditText.clearFocus()
    }
  }

  /**
   * The getter rebuilds the list on each access, so it always reads the current binding; list
   * order sets each digit's position.
   */
  private val pinViews: List<TextView> get() = listOf(
      binding.pin1,
      binding.pin2,
      binding.pin3,
      binding.pin4,
      binding.pin5,
      binding.pin6,
  )

  /**
   * For code "12a", pin1 shows 1, pin2 shows 2, pin3 is blank because 'a' is not a digit, and pins
   * 4 to 6 are blank because getOrNull returns null past the end.
   */
  private fun updatePinDisplay(code: String) {
    pinViews.forEachIndexed { index, textView ->
      textView.text = code.getOrNull(index)?.takeIf { it.isDigit() }?.toString()
    }
  }

  /**
   * A null error uses GONE, so the message takes no layout space.
   */
  private fun updateErrorMessage(errorString: String?) {
    if (errorString != null) {
      binding.textErrorMessage.text = errorString
      binding.textErrorMessage.visibility = View.VISIBLE
    } else {
      binding.textErrorMessage.text = ""
      binding.textErrorMessage.visibility = View.GONE
    }
  }

  /**
   * Anchoring to the bottom sheet shows the snackbar above it instead of under it.
   */
  private fun showMessage(message: String) {
    view?.let { view ->
      Snackbar.make(view, message, Snackbar.LENGTH_LONG).apply {
        setTextColor(ContextCompat.getColor(context, R.color.text_primary_light))
        this.view.setBackgroundColor(
            ContextCompat.getColor(context, R.color.brand_primary))
      }.setAnchorView(binding.layoutBottomSheet).show()
    }
  }

  /**
   * Only the first clip item counts, and only for plain-text or HTML clips. For " 123456\n",
   * trimming gives "123456", which is six ASCII digits and is returned; "12345" and "12 3456" give
   * null.
   */
  private fun checkClipboardForCode(clipboardManager: ClipboardManager): String? {
    return clipboardManager
        .primaryClip
        ?.getItemAt(0)
        ?.takeIf {
          clipboardManager.primaryClipDescription?.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) == true ||
              clipboardManager.primaryClipDescription?.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML) == true
        }
        ?.text
        ?.trim()
        ?.takeIf { it.length == 6 && it.all { it.code in '0'.code..'9'.code} }
        ?.toString()
  }

  /**
   * Implemented by the host activity, which is told when verification succeeds.
   */
  interface AccountVerificationListener {
    fun onAccountVerified()
  }

  companion object {
    val TAG: String = AccountVerificationFragment::class.java.simpleName

    private const val ARG_AUTH_TOKEN = "arg_auth_token"
    private const val ARG_EMAIL = "arg_email"

    /**
     * The email may be null; the token is required by the view model factory.
     */
    fun newInstance(
        authToken: AuthToken,
        providedEmail: String?
    ) = AccountVerificationFragment().apply {
      arguments = Bundle().apply {
        putSerializable(ARG_AUTH_TOKEN, authToken)
        putString(ARG_EMAIL, providedEmail)
      }
    }
  }
}
