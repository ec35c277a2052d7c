/*
 * Collects a parental PIN through a hidden EditText and mirrors its first four characters into
 * four display views, while AssignPinViewModel owns validation and submission. Text changes, taps
 * and editor actions are forwarded to the view model. Each viewState emission is rendered, and
 * viewEvent emissions drive the soft keypad, the host activity's progress dialog and completion.
 * The view model factory reads the token, IDs and username from the arguments that newInstance
 * stores, so instances should be built through it. On success, a PIN change shows a toast and pops
 * the fragment, and a new account notifies the attached AssignPinListener.
 */
package com.branetro.ui

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.annotation.VisibleForTesting
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import au.com.branetro.R
import au.com.branetro.databinding.FragmentAssignPinBinding

import com.branetro.app.App
import com.branetro.helper.ContextResourceProvider
import com.branetro.helper.Ui
import com.branetro.helper.setNavigationBarColor
import com.branetro.helper.setStatusBarColor
import com.branetro.network.AuthToken
import com.branetro.ui.AssignPinViewModel.ViewEvent
import com.branetro.ui.AssignPinViewModel.ViewState
import com.branetro.view.BottomSheetTransitionDelegate
import com.branetro.view.ChildFragment
import com.branetro.view.viewBinding

import kotlinx.coroutines.flow.collect

class AssignPinFragment : ChildFragment(R.layout.fragment_assign_pin) {
    companion object {
        private val TAG = AssignPinFragment::class.java.simpleName

        private const val ARG_AUTH_TOKEN = "arg_auth_token"
        private const val ARG_IS_NEW_ACCOUNT = "arg_new_account"
        private const val ARG_USER_ID = "arg_user_id"
        private const val ARG_ZONE_ID = "arg_zone_id"
        private const val ARG_USERNAME = "arg_username"

        /**
         * Packs every value the view model factory later reads into the arguments Bundle, and
         * username may be stored as null.
         */
        fun newInstance(
            authToken: AuthToken,
            isNewAccount: Boolean,
            userId: String,
            zoneId: String,
            username: String?
        ): AssignPinFragment {
            val fragment = AssignPinFragment()
            val args = Bundle()
            args.putSerializable(ARG_AUTH_TOKEN, authToken)
            args.putBoolean(ARG_IS_NEW_ACCOUNT, isNewAccount)
            args.putString(ARG_USER_ID, userId)
            args.putString(ARG_ZONE_ID, zoneId)
            args.putString(ARG_USERNAME, username)
            fragment.arguments = args
            return fragment
        }
    }

    private val binding by viewBinding(FragmentAssignPinBinding::bind)

    private var bottomSheetLayout: ViewGroup by BottomSheetTransitionDelegate(this)

    /**
     * The factory runs lazily on first access of viewModel, so a missing token, userId or zoneId
     * only throws IllegalArgumentException at that point. requireActivity also means that first
     * access must happen while the fragment is attached.
     */
    private val viewModel: AssignPinViewModel by viewModels {
        AssignPinViewModelFactory(
            authToken = arguments?.getSerializable(ARG_AUTH_TOKEN) as? AuthToken
                ?: throw IllegalArgumentException("Missing argument: userId"),
            resourceProvider = ContextResourceProvider(requireActivity()),
            userId = arguments?.getString(ARG_USER_ID)
                ?: throw IllegalArgumentException("Missing argument: userId"),
            zoneId = arguments?.getString(ARG_ZONE_ID)
                ?: throw IllegalArgumentException("Missing argument: zoneId"),
            username = username
        )
    }

    /**
     * Re-read from arguments on each access; null is passed through as username.
     */
    private val username get() = arguments?.getString(ARG_USERNAME)

    /**
     * Rebuilt on each access from binding, so it is only usable while the view exists.
     */
    private val pinViews get() = listOf(binding.pin1, binding.pin2, binding.pin3, binding.pin4)

    /**
     * Stays null when the host context does not implement AssignPinListener, and then a
     * new-account success does nothing.
     */
    private var listener: AssignPinListener? = null

    /**
     * Injection happens at construction, before onAttach or any view callback.
     */
    init {
        App.injector().inject(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? AssignPinListener
    }

    override fun getTitle(context: Context) = context.getString(R.string.change_parental_pin)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setStatusBarColor(R.color.neutral_sky_blue, lightStatusBar = true)
        setNavigationBarColor(R.color.white, lightNavigationBar = true)
        bottomSheetLayout = binding.layoutBottomSheet

        // launchWhenStarted suspends collection below STARTED, so rendering lines up with the
        // listeners that onStart installs. State and events use separate coroutines so one
        // collector never blocks the other.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.viewState.collect {
                render(it)
            }
        }

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.viewEvent.collect { event ->
                when (event) {
                    ViewEvent.ShowKeypad -> showKeypad()
                    ViewEvent.HideKeypad -> hideKeypad()
                    ViewEvent.ShowLoadingDialog -> (activity as? BaseActivity)?.showProgressDialog()
                    ViewEvent.HideLoadingDialog -> (activity as? BaseActivity)?.dismissProgressDialog()
                    // Only an explicit false takes the change-PIN path. If the arguments are
                    // missing, getBoolean yields null, so the listener branch runs. This is the
                    // reverse of the null handling in onStart.
                    ViewEvent.PinUpdateSuccessful -> if (arguments?.getBoolean(ARG_IS_NEW_ACCOUNT) == false) {
                        with(Ui) { this@AssignPinFragment.toast(getString(R.string.pin_change_success)) }
                        popFragment()
                    } else {
                        listener?.onParentalPinAssigned()
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Every listener is reassigned on each onStart, so restarting the fragment replaces them
        // rather than stacking them.
        binding.buttonBack.setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }

        // Only an explicit true selects the new-account layout, so missing arguments fall to the
        // change-PIN branch. This runs on every onStart, but the welcome dialog is shown only
        // when one is not already open.
        if (arguments?.getBoolean(ARG_IS_NEW_ACCOUNT) == true) {
            binding.textSubtitle.text = getString(R.string.change_pin_message)
            binding.textTitle.visibility = View.VISIBLE
            binding.buttonBack.visibility = View.VISIBLE
            binding.layoutBottomSheet.setBackgroundResource(R.drawable.bg_bottom_sheet_dialog)

            if (parentFragmentManager.findFragmentByTag(FzDialogFragment.TAG) == null) FzDialogFragment.Builder {
                appearance = FzDialogFragment.Appearance.PLAIN_HEADER
                title = getString(R.string.welcome_to, getString(R.string.products_name))
                message = getString(R.string.add_your_family_and_devices)
                icon = R.drawable.ic_welcome
                positiveButton(getString(R.string.continue_to_setup))
            }.apply {
                isCancelable = false
            }.show(parentFragmentManager, FzDialogFragment.TAG)
        } else {
            binding.textSubtitle.text = getString(R.string.enter_new_pin_message)
            binding.layoutBottomSheet.setBackgroundResource(R.color.white)
        }

        binding.layoutPin.setOnClickListener { viewModel.onPinLayoutClicked() }
        binding.textShowPin.setOnClickListener { viewModel.onShowPinClicked() }
        binding.buttonSubmit.setOnClickListener { submit() }
        // Every editor action is consumed by returning true, but only DONE submits, and only
        // while the submit button is enabled.
        binding.invisibleEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && binding.buttonSubmit.isEnabled) submit()
            true
        }
        // After each edit the whole current text is pushed to the view model, with a null Editable
        // sent as an empty string.
        binding.invisibleEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                viewModel.onPinChanged(editable?.toString() ?: "")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * Submits the raw EditText contents rather than the pin held in the last rendered state.
     */
    private fun submit() {
        viewModel.onSubmitClicked(binding.invisibleEditText.text?.toString() ?: "")
    }

    @VisibleForTesting
    internal fun render(viewState: ViewState) {
        updatePinDisplay(viewState.pin, viewState.isPinHidden)
        updateErrorMessage(viewState.error)
        binding.textShowPin.text = getString(
            if (viewState.isPinHidden) R.string.show_pin else R.string.hide_pin
        )
        binding.buttonSubmit.isEnabled = viewState.canSubmit
    }

    @VisibleForTesting
    internal fun showKeypad() {
        // When an error is showing, stale input is cleared first. The resulting afterTextChanged
        // call sends "" to the view model before typing resumes.
        if (binding.textErrorMessage.text.isNotEmpty()) binding.invisibleEditText.setText("")
        binding.invisibleEditText.requestFocus()
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(
            binding.invisibleEditText,
            InputMethodManager.SHOW_IMPLICIT
        )
    }

    @VisibleForTesting
    internal fun hideKeypad() {
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.apply {
            hideSoftInputFromWindow(binding.invisibleEditText.windowToken, 0)
            binding.invisibleEditText.clearFocus()
        }
    }

    /**
     * Each view takes the character at its own index, or null past the end. For example, pin "12"
     * shown gives "1", "2", null, null, and any characters after the fourth are never displayed.
     */
    private fun updatePinDisplay(pin: String, isPinHidden: Boolean) {
        pinViews.forEachIndexed { index, textView ->
            textView.text = pin.getOrNull(index)?.asDigit(isPinHidden)
        }
    }

    /**
     * Resetting the text to empty matters, because showKeypad uses a non-empty error text to
     * decide whether to wipe the input.
     */
    private fun updateErrorMessage(error: String?) {
        if (error != null) {
            binding.textErrorMessage.text = error
            binding.textErrorMessage.visibility = View.VISIBLE
        } else {
            binding.textErrorMessage.text = ""
            binding.textErrorMessage.visibility = View.GONE
        }
    }

    /**
     * A hidden PIN shows one filled-circle character for each entered character, so only the count
     * stays visible.
     */
    private fun Char.asDigit(isPinHidden: Boolean) = if (isPinHidden) "\u25CF" else this.toString()

    /**
     * The host context implements this interface to learn that a new account's PIN was assigned.
     * It is not called for a plain PIN change.
     */
    interface AssignPinListener {
        fun onParentalPinAssigned()
    }
}
