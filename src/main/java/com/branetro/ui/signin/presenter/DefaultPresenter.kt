/*
 * Turns each sign-in Step into a visible action on the hosting SignInActivity: pushing a fragment,
 * showing a dialog or dialog fragment, or starting another activity. present is the single entry
 * point and dispatches on the step's type to one private handler per case. Fragments go through
 * the activity's own addToFragmentManager, so back-stack handling lives in the activity. Steps
 * that need the network (resending activation, generating an SSO link, activating a managed
 * device, retrieving the subscription) finish later in a callback or coroutine. A failed device
 * activation loops back into present with a SelectOwner step.
 */
package com.branetro.ui.signin.presenter

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import au.com.branetro.R
import com.branetro.helper.Ui
import com.branetro.helper.logger.Logger
import com.branetro.model.Enrolment
import com.branetro.network.CompletionError
import com.branetro.network.Result
import com.branetro.network.model.GenerateSsoResponse
import com.branetro.network.getProxy
import com.branetro.repository.DeviceRepository
import com.branetro.ui.AddChildDetailsFragment
import com.branetro.ui.AssignPinFragment
import com.branetro.ui.MainActivityDevice
import com.branetro.ui.MainActivityParent
import com.branetro.ui.WelcomeFragment
import com.branetro.ui.accountverification.AccountVerificationFragment
import com.branetro.ui.claimstudents.ClaimStudentsFragment
import com.branetro.ui.plancarousel.PlanCarouselFragment
import com.branetro.ui.signin.Presenter
import com.branetro.ui.signin.SignInActivity
import com.branetro.ui.signin.Step
import com.branetro.ui.signin.activities.FzOneSignUpWebViewActivity
import com.branetro.ui.signin.activities.SelectOwnerActivity
import com.branetro.ui.signin.fragments.AccountSetupWebViewFragment
import com.branetro.ui.signin.fragments.LocationOnBoardingFragment
import com.branetro.ui.signin.fragments.PasswordResetFragment
import com.branetro.ui.signin.fragments.PrivacyPolicyFragment
import com.branetro.ui.signin.fragments.ReferralRedeemFragment
import com.branetro.ui.signin.fragments.SignInFragment
import com.branetro.ui.signin.fragments.SignUpFragment
import com.branetro.ui.signin.fragments.WhoIsUsingThisDeviceFragment
import com.branetro.ui.tutorials.TutorialActivity
import com.google.gson.Gson

/**
 * A standard implementation of the SignInPresenter, presenting to the user through the SignInActivity.
 */
class DefaultPresenter(
    val activity: SignInActivity,
    private val gson: Gson
) : Presenter {

    private val logger: Logger = Logger.get()
    /**
     * The same object as activity, used where the code only needs a Context.
     */
    private val context = activity

    /**
     * addToBackStack defaults to true, so only callers that pass false (the welcome and
     * claim-students steps) are added without a back-stack entry.
     */
    private fun addToFragmentManager(fragment: Fragment, addToBackStack: Boolean = true) = activity.addToFragmentManager(fragment, addToBackStack)

    override fun present(step: Step) {
        // Each step is logged with its toString before it is handled.
        logger.d(TAG, "Presenting step $step")
        // ReferralRedeem asserts its code with !!, so that step must carry a non-null code or this
        // call throws before any fragment is added.
        when (step) {
            is Step.Welcome -> showWelcomeFragment()
            is Step.SignIn -> showSignInFragment(step)
            is Step.PrivacyPolicy -> showPrivacyPolicy()
            is Step.PasswordReset -> showPasswordResetFragment(step)
            is Step.CreateAccount -> showCreateAccountFragment(step)
            is Step.VerifyAccount -> showAccountVerificationFragment(step)
            is Step.AssignPin -> showAssignPinFragment(step)
            is Step.FzOneCreateAccount -> showFzOneCreateAccountWebView(step)
            is Step.ShowURL -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(step.url)))
            is Step.LaunchZoneManagerMainActivity -> launchZoneManager(step)
            is Step.BraneTroCompleteRegistrationReminder -> showBraneTroAccountCompletionDialog(step)
            is Step.SelectOwner -> showSelectOwnerActivity(step)
            is Step.ActivateManagedDevice -> activateManagedDevice(step)
            is Step.CreateChild -> showMinimalChildCreationFragment(step)
            is Step.AccountSetupWebView -> showAccountSetupWebView(step)
            is Step.MessageDialog -> showAlertDialog(step)
            is Step.WhoIsUsingThisDevice -> addToFragmentManager(WhoIsUsingThisDeviceFragment())
            is Step.SelectPlan -> showPlanSelectionFragment(step)
            is Step.ClaimStudents -> showClaimStudentsFragment(step)
            is Step.ShowTutorial -> showTutorial(step)
            is Step.LocationOnBoarding -> addToFragmentManager(LocationOnBoardingFragment())
            is Step.LaunchMobileZoneWelcomeActivity -> launchMobileZone(step)
            is Step.ReferralRedeem -> addToFragmentManager(ReferralRedeemFragment.newInstance(step.code!!))
        }
    }

    private fun showAlertDialog(step: Step.MessageDialog) {
        // The message must be non-null because of the !!, while the title is passed on as it is.
        Ui.showMessageDialog(activity, step.title, step.message!!)
    }

    /**
     * Started for result with the step's own request code, so the outcome returns to
     * SignInActivity under that code; the tutorial name travels as the "TUTORIAL_NAME" extra.
     */
    private fun showTutorial(step: Step.ShowTutorial) {
        val intent = Intent(context, TutorialActivity::class.java)
        intent.putExtra("TUTORIAL_NAME", step.tutorial)
        val activityOptions = ActivityOptionsCompat.makeCustomAnimation(activity, android.R.anim.fade_in, android.R.anim.fade_out)
        ActivityCompat.startActivityForResult(activity, intent, step.requestCode, activityOptions.toBundle())
    }

    private fun showWelcomeFragment() {
        // Unlike most fragment steps, the welcome screen is added without a back-stack entry.
        addToFragmentManager(WelcomeFragment.newInstance(), addToBackStack = false)
    }

    private fun showSignInFragment(step: Step.SignIn) {
        addToFragmentManager(SignInFragment.newInstance(step.username))
    }

    private fun showPrivacyPolicy() {
        // Shown as a dialog fragment with no tag, not pushed through addToFragmentManager.
        PrivacyPolicyFragment().show(activity.supportFragmentManager, null)
    }

    private fun showPasswordResetFragment(step: Step.PasswordReset) {
        val resetFragment = PasswordResetFragment()
        // A null username is stored as a null "USERNAME" argument rather than being rejected.
        resetFragment.arguments = Bundle().apply {
            putString("USERNAME", step.username)
        }
        addToFragmentManager(resetFragment)
    }

    private fun showCreateAccountFragment(step: Step.CreateAccount) {
        addToFragmentManager(
            SignUpFragment.newInstance(
                step.username,
                step.zoneSource
            )
        )
    }

    private fun showAccountVerificationFragment(step: Step.VerifyAccount) {
        addToFragmentManager(
            AccountVerificationFragment.newInstance(
                checkNotNull(step.session.authToken) { "Session auth token is null" },
                step.username
            )
        )
    }

    private fun showAssignPinFragment(step: Step.AssignPin) {
        addToFragmentManager(
            AssignPinFragment.newInstance(
                checkNotNull(step.session.authToken) { "Session auth token is null" },
                isNewAccount = true,
                userId = step.userId,
                zoneId = step.zoneId,
                username = step.username
            )
        )
    }

    private fun showClaimStudentsFragment(step: Step.ClaimStudents) {
        addToFragmentManager(
            ClaimStudentsFragment.newInstance(
                checkNotNull(step.session.authToken) { "Session auth token is null" },
                step.zoneId,
                step.email,
                step.country
            ), addToBackStack = false
        )
    }

    private fun showBraneTroAccountCompletionDialog(step: Step.BraneTroCompleteRegistrationReminder) {
        // OK only closes the dialog; the neutral button asks the server to resend the activation
        // email for the step's username.
        AlertDialog.Builder(activity, R.style.AlertDialogTheme)
            .setCancelable(true)
            .setTitle(context.getString(R.string.account_is_incomplete))
            .setMessage(context.getString(R.string.your_account_is_incomplete))
            .setPositiveButton(R.string.ok, null)
            .setNeutralButton(R.string.resend_email) { _, _ ->
                // Re-request an activation email and then report back to the user about the result.
                step.session.getProxy().reissueTempActivation(step.username) { result ->
                    if (result is Result.Error) {
                        // An error result is shown as an alert; any other result counts as success
                        // and shows a short toast.
                        result.error.showAsAlertDialog(activity)
                    } else {
                        Toast.makeText(activity, R.string.request_has_been_sent, Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
            .create()
            .show()
    }

    private fun showFzOneCreateAccountWebView(step: Step.FzOneCreateAccount) {
        val intent = Intent(context, FzOneSignUpWebViewActivity::class.java)
        intent.putExtra("USERNAME_EXTRA", step.username)
        // Request code 10000 is how SignInActivity can tell this sign-up web view's result apart
        // from the owner selection, which uses 10002.
        activity.startActivityForResult(intent, 10000)
    }

    private fun launchZoneManager(step: Step.LaunchZoneManagerMainActivity) {
        val repository = step.repository
        // launchWhenResumed holds the block until the activity is at least resumed and suspends it
        // while the activity is below that state, so the dialog and the navigation only happen on
        // screen.
        activity.lifecycleScope.launchWhenResumed {
            activity.showProgressDialog()
            // Retrieve the subscription details before launching the main activity.
            repository.retrieveSubscription()
            // The progress dialog covers exactly the subscription lookup that runs before the main
            // screen is opened.
            activity.dismissProgressDialog()
            val intent = Intent(activity, MainActivityParent::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // FIRST_LAUNCH is true only when the step reports a fresh sign-up.
            intent.putExtra("FIRST_LAUNCH", step.justSignedUp)
            activity.apply {
                startActivity(intent)
                // The sign-in activity finishes after starting the parent screen, so back does not
                // return to it.
                finish()
            }
        }
    }

    private fun launchMobileZone(step: Step.LaunchMobileZoneWelcomeActivity) {
        val launchDeviceMainActivity = Intent(activity, MainActivityDevice::class.java)
        // CLEAR_TASK is combined with NEW_TASK, so the existing task, sign-in activity included,
        // is cleared and the device main activity becomes its root.
        launchDeviceMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        launchDeviceMainActivity.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        launchDeviceMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(launchDeviceMainActivity)
    }

    private fun showSelectOwnerActivity(step: Step.SelectOwner) {
        val selectOwner = Intent(activity, SelectOwnerActivity::class.java)
        // The token is not checked here, unlike the verification steps, so a null token is passed
        // on as a null extra.
        selectOwner.putExtra("AUTH_TOKEN", step.session.authToken)
        selectOwner.putExtra("CURRENT_USER_ZONE_ID", step.zoneId)
        selectOwner.putExtra("EXTRA_CAN_GO_BACK", step.canGoBack)
        val activityOptions =
            ActivityOptionsCompat.makeCustomAnimation(
                activity,
                android.R.anim.fade_in, android.R.anim.fade_out
            )
        // Started for result under 10002 with a fade animation, matching the tutorial transition.
        ActivityCompat.startActivityForResult(
            activity,
            selectOwner,
            10002,
            activityOptions.toBundle()
        )
    }

    private fun showPlanSelectionFragment(step: Step.SelectPlan) {
        // Shown as a dialog fragment under its TAG; signOutOnBackPressed is always true from this
        // path.
        PlanCarouselFragment.newInstance(
            step.zoneId,
            allowInsights = step.allowInsights,
            allowPremium = step.allowPremium,
            insightsActive = step.hasActiveInsightsSubscription,
            signOutOnBackPressed = true
        ).show(activity.supportFragmentManager, PlanCarouselFragment.TAG)
    }

    private fun activateManagedDevice(step: Step.ActivateManagedDevice) {
        // The shared repository gets the step's session before the call, and the progress dialog
        // stays up until the callback runs.
        val repository = DeviceRepository.get()
        activity.showProgressDialog()
        repository.session = step.session
        repository.activateManagedDevice(step.userId, step.zoneId) { enrolment: Enrolment?, e: CompletionError?  ->
            activity.dismissProgressDialog()
            when (e) {
                null -> activity.onEnrolmentComplete()

                // Activation failed, so go back and let the user select an owner again.
                else -> {
                    // Pops the top back-stack entry, then re-enters present with a SelectOwner
                    // step that passes true as its second argument, so the owner can be chosen
                    // again.
                    activity.supportFragmentManager.popBackStack()
                    present(Step.SelectOwner(step.session, true, step.zoneId))
                }
            }
        }
    }

    private fun showMinimalChildCreationFragment(step: Step.CreateChild) {
        // The fragment is created with no arguments; nothing from the step is passed to it.
        val addChild = AddChildDetailsFragment()
        addToFragmentManager(addChild)
    }

    private fun showAccountSetupWebView(step: Step.AccountSetupWebView) {
        // The callback is built first and handed to generateSso; a result that is neither Error
        // nor Success does nothing.
        val generateSsoCallback: (Result<GenerateSsoResponse>) -> Unit = { response ->
            if (response is Result.Error) {
                response.error.showAsAlertDialog(activity)
            } else if (response is Result.Success) {
                // The URI returned by the server becomes the wizard URL, while the auth token and
                // user id come from the step.
                val signUpUrl = (response.value).uri
                val fragment = AccountSetupWebViewFragment().apply {
                    this.arguments = Bundle().apply {
                        putString("SIGN_UP_WIZARD_URL", signUpUrl)
                        putSerializable("EXTRA_AUTH_TOKEN", step.session!!.authToken)
                        putString("EXTRA_USER_ID", step.userId)
                    }
                }
                addToFragmentManager(fragment)
            }
        }
        // session, userId and setupUrl are all asserted non-null with !!, so the request throws
        // here if any of them is missing.
        step.session!!.getProxy().generateSso(
            step.userId!!,
            step.setupUrl!!,
            block = generateSsoCallback
        )
    }

    companion object {
        /**
         * Used as the log tag in present.
         */
        private const val TAG = "SignInPresenter"
    }
}
