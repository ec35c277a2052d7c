/*
 * Runs the parent sign-in and sign-up flow as a single activity that receives callbacks from many
 * fragments, asks a SignInRouter for the next step and hands that step to a Presenter for display.
 * One session object, created with the activity, is used both to authenticate existing users and
 * to sign in newly created accounts. After either succeeds, a SignedInState is built from the
 * user, first zone, subscription and verification status, and most later callbacks read it.
 * Activity results and an EventBus event are routed the same way, and one path leaves the flow for
 * device-token migration.
 */
package com.branetro.ui.signin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import au.com.branetro.R
import com.branetro.analytics.AnalyticsProperties
import com.branetro.analytics.AnalyticsScreen
import com.branetro.app.App
import com.branetro.model.events.SignUpWizardEnded
import com.branetro.network.AuthToken
import com.branetro.network.CompletionCallback
import com.branetro.network.model.CreatedZoneInfoSummaryDto
import com.branetro.network.model.CurrentUser
import com.branetro.network.model.UserDetailDto
import com.branetro.ui.AddChildDetailsListener
import com.branetro.ui.AssignPinFragment
import com.branetro.ui.BaseActivity
import com.branetro.ui.MainActivityDevice
import com.branetro.ui.SetUpChildDeviceFragment
import com.branetro.ui.WelcomeFragment
import com.branetro.ui.accountverification.AccountVerificationFragment
import com.branetro.ui.claimstudents.ClaimStudentsFragment
import com.branetro.ui.plancarousel.PlanCarouselFragment
import com.branetro.ui.signin.activities.SelectOwnerActivity
import com.branetro.ui.signin.fragments.LocationOnBoardingFragment
import com.branetro.ui.signin.fragments.PasswordResetFragment
import com.branetro.ui.signin.fragments.PrivacyPolicyFragment
import com.branetro.ui.signin.fragments.ReferralRedeemFragment
import com.branetro.ui.signin.fragments.ShowPrivacyPolicyResponse
import com.branetro.ui.signin.fragments.SignInListener
import com.branetro.ui.signin.fragments.SignUpListener
import com.branetro.ui.signin.fragments.WhoIsUsingThisDeviceFragment
import com.branetro.ui.signin.fragments.WhoIsUsingThisDeviceResponse
import com.branetro.ui.signin.presenter.DefaultPresenter
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe

class SignInActivity : BaseActivity(),
    WelcomeFragment.OnWelcomeFragmentListener, SignInListener,
    SignUpListener, PrivacyPolicyFragment.PrivacyPolicyListener, PasswordResetFragment.OnPasswordResetListener,
    SetUpChildDeviceFragment.SetUpChildDeviceListener, WhoIsUsingThisDeviceFragment.WhoIsUsingThisDeviceListener,
    PlanCarouselFragment.PlanCarouselListener, LocationOnBoardingFragment.LocationOnBoardingListener,
    ReferralRedeemFragment.ReferralRedeemListener, AssignPinFragment.AssignPinListener,
    AccountVerificationFragment.AccountVerificationListener, ClaimStudentsFragment.ClaimStudentsListener,
    AddChildDetailsListener {

    /**
     * Made once per activity instance and shared by sign-in, account creation, redeem and
     * registration completion, then stored inside SignedInState so later steps use the same
     * authenticated session.
     */
    internal val fzSession = App.get().newSession()
    internal lateinit var presenter: Presenter
    internal lateinit var router: SignInRouter
    /**
     * Null until sign-in or account creation finishes its coroutine; sign-up clicks reset it to
     * null so a fresh registration starts without stale data.
     */
    internal var state: SignedInState? = null


    /**
     * Callbacks that only make sense after sign-in read this and fail fast with
     * IllegalStateException if it is still null.
     */
    private val requireState: SignedInState
        get() = state ?: throw IllegalStateException("SignedInState is required")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter = DefaultPresenter(this, gson)
        router = SignInRouterImpl(parentRepository)

        // Only on a fresh launch; after recreation the fragment manager restores the current step,
        // so presenting Welcome again would stack a duplicate screen.
        if (savedInstanceState == null) {
            presenter.present(Step.Welcome())
        }
    }

    /**
     * Uses a new session resumed from the sign-in token rather than the activity's field, and
     * gives it to the device repository before migrating the legacy device id to a device token.
     */
    private fun legacyMigrationAfterSignIn(token: AuthToken, legacyDeviceId: Int) {
        // A missing or default extra reads as 0, so ids of 0 or below skip migration entirely.
        if (legacyDeviceId <= 0) {
            return
        }
        showProgressDialog()

        val fzSession = App.get().newSession()
        fzSession.resumeSession(token, null)
        deviceRepository.session = fzSession
        deviceRepository.migrateFromMdmDeviceIdToDeviceToken(legacyDeviceId) { enrolment, e ->
            dismissProgressDialog()

            // A non-null enrolment goes to the device main screen with a cleared task and this
            // activity finishes; any other outcome opens owner selection with the auth token and
            // leaves this activity on the stack.
            if (enrolment != null) {
                val intent = Intent(this@SignInActivity, MainActivityDevice::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            } else {
                val intent = Intent(this, SelectOwnerActivity::class.java)
                intent.putExtra("AUTH_TOKEN", fzSession.authToken)
                this@SignInActivity.startActivity(intent)
            }
        }
    }

    override fun onSignUpClicked(username: String) {
        state = null
        // Stored so later steps that read the username from preferences, such as privacy-policy
        // acceptance and referral redeem, see it.
        preferences.setParentUsername(username)
        presenter.present(router.signUpRequired(username))
    }

    override fun onSignUpClicked() {
        state = null
        // Clears the stored username by writing an empty string, matching the empty username given
        // to the router.
        preferences.setParentUsername("")
        presenter.present(router.signUpRequired(""))
    }

    override fun onSignInClicked() {
        // Falls back to an empty username when none has been stored yet.
        val username = preferences.getParentUsername() ?: ""
        presenter.present(router.signIn(username))
    }

    override fun onSignInClicked(username: String) {
        presenter.present(router.signIn(username))
    }

    override fun onForgotPasswordClicked(username: String) {
        presenter.present(router.passwordReset(username))
    }

    override fun onSignInClicked(username: String, password: String) {
        // Authenticate with the specified username
        showProgressDialog(R.string.signing_in, R.string.please_wait)
        // Saved before authenticating, so the username persists even if sign-in fails.
        preferences.setParentUsername(username)

        var callback = CompletionCallback<CurrentUser> { value, e ->
            if (value != null) {
                val authToken = fzSession.authToken ?: return@CompletionCallback
                eventLogger.signedIn()

                // A launch carrying a legacy device id takes the migration path instead of the
                // normal flow, and no SignedInState is built.
                if (intent.hasExtra("EXTRA_MDM_DEVICEID")) {
                    val legacyDeviceId =
                        intent.getIntExtra("EXTRA_MDM_DEVICEID", 0)
                    legacyMigrationAfterSignIn(authToken, legacyDeviceId)
                    return@CompletionCallback
                }

                lifecycleScope.launch {
                    val user = value
                    // Uses the user's first zone; see getZoneId.
                    val zoneId = getZoneId(user)

                    // The two calls run one after the other, and a failure in either does not stop
                    // sign-in: a failed subscription becomes null and a failed status call means
                    // no verification is required.
                    val subscriptionResult = fzSession.authApi.getSubscription(zoneId)
                    val statusResult = fzSession.authApi.getAccountVerificationStatus()

                    // justSignedUp is false for an existing account. Account creation sets it to true.
                    val signedInState = SignedInState(
                        justSignedUp = false,
                        session = fzSession,
                        username = username,
                        currentUser = user,
                        userId = user.id,
                        zoneId = zoneId,
                        subscription = subscriptionResult.getOrNull(),
                        requiresVerification = statusResult.getOrNull()?.requiresVerification() ?: false,
                    )
                    // Set before presenting so that any callback triggered by the next step finds
                    // the state through requireState.
                    this@SignInActivity.state = signedInState

                    dismissProgressDialog()
                    presenter.present(router.signInSuccessful(signedInState))
                }
            } else {
                dismissProgressDialog()
                e?.showAsAlertDialog(this@SignInActivity)
            }
        }

        // Passes the device's name and no repository, unlike account creation, which passes an
        // empty name and the parent repository.
        fzSession.authenticate(username, password, deviceInfo.deviceName, null, callback)
    }

    override fun onAccountCompletionRequired(username: String) {
        presenter.present(router.completeRegistrationRequired(username, fzSession))
    }

    override fun onPrivacyPolicyResponse(response: ShowPrivacyPolicyResponse) {
        // Responses other than acceptance trigger no step. The state passed here may still be
        // null.
        if (response == ShowPrivacyPolicyResponse.ACCEPTED_PRIVACY_POLICY) {
            presenter.present(router.privacyPolicyAccepted(state, preferences.getParentUsername() ?: ""))
        }
    }

    override fun onRedeemClicked(code: String) {
        // Depends on a username saved earlier by a sign-up or sign-in callback, and throws if none
        // was ever stored.
        if (preferences.getParentUsername() == null) {
            throw IllegalStateException("username must be set prior to calling this")
        }
        presenter.present(router.referralCodeRedeemed(fzSession))
    }

    override fun onParentalPinAssigned() {
        presenter.present(router.assignedParentalPin(requireState))
    }

    override fun onAccountVerified() {
        // Refreshes the subscription after verification, because it may have changed since
        // sign-in, and writes it into the shared state before routing.
        lifecycleScope.launch {
            showProgressDialog()
            val subscriptionResult = fzSession.authApi.getSubscription(requireState.zoneId)
            requireState.subscription = subscriptionResult.getOrNull()

            dismissProgressDialog()
            presenter.present(router.accountVerified(requireState))
        }
    }

    override fun onAddChildComplete(userDetailsDto: UserDetailDto) {
        presenter.present(router.childCreated(requireState, userDetailsDto))
    }

    override fun onSkipAddingChild() {
        presenter.present(router.skippedAddingChild())
    }

    override fun onStudentsClaimed() {
        presenter.present(router.studentsClaimed(requireState))
    }

    override fun onNoStudentFound() {
        presenter.present(router.noStudentFound(requireState))
    }

    override fun getAnalyticsScreen(): AnalyticsScreen? {
        return null
    }

    /**
     * Always reads index 0, so a user with no zones throws here; callers assume the first zone is
     * the one to use.
     */
    fun getZoneId(currentUser: CurrentUser): String {
        return currentUser.zones[0].id
    }

    fun onEnrolmentComplete() {
        presenter.present(router.deviceEnrolled(deviceRepository))
    }

    /**
     * Signs in straight after registration with the same credentials so the flow can continue
     * without a separate sign-in screen.
     */
    override fun onAccountCreated(username: String, password: String, countryCode: String, zoneInfo: CreatedZoneInfoSummaryDto) {
        preferences.setParentUsername(username)

        // Sign in with the newly created account.
        fzSession.authenticate(username, password, "", parentRepository) { value, e ->
            if (e != null) {
                // Authentication errors are only shown to the user; the flow stays on the current
                // screen.
                e.showAsAlertDialog(this)
                return@authenticate
            }

            val currentUser = value
            if (currentUser == null) {
                log.e(TAG, "CurrentUser is null")
                return@authenticate
            }

            // The zone returned at creation must be the user's first zone; a mismatch throws
            // instead of continuing with the wrong zone.
            if (zoneInfo.id != getZoneId(currentUser)) {
                throw IllegalStateException("For some reason created zone id doesn't match user zone")
            }

            lifecycleScope.launch {
                val subscriptionResult = fzSession.authApi.getSubscription(zoneInfo.id)
                val statusResult = fzSession.authApi.getAccountVerificationStatus()

                // Differs from the sign-in state in marking the account as just signed up and
                // carrying the country code as the locale.
                val signedInState = SignedInState(
                    justSignedUp = true,
                    session = fzSession,
                    username = username,
                    currentUser = currentUser,
                    userId = currentUser.id,
                    zoneId = zoneInfo.id,
                    subscription = subscriptionResult.getOrNull(),
                    requiresVerification = statusResult.getOrNull()?.requiresVerification() ?: false,
                    locale = countryCode,
                )
                state = signedInState

                // Removes the top back-stack entry before the next step is presented.
                supportFragmentManager.popBackStack()
                presenter.present(router.signedInAfterAccountCreation(signedInState, username))
            }
        }
    }

    /**
     * Receives the EventBus event when the account setup wizard ends; the flag passed to the
     * router is true only for the SKIPPED manner.
     */
    @Subscribe
    fun onSignUpWizardEnded(event: SignUpWizardEnded) {
        presenter.present(router.accountSetupWebViewCompleted(requireState, event.manner == SignUpWizardEnded.Manner.SKIPPED))
    }

    override fun onDeviceAdditionNext(fragment: SetUpChildDeviceFragment) {
        presenter.present(router.deviceAdditionCompleted(requireState))
    }

    override fun onPasswordReset(username: String) {
        // A completed reset simply returns to the previous screen instead of routing a new step.
        onBackPressed()
    }

    override fun onWhoIsUsingThisDeviceResponse(response: WhoIsUsingThisDeviceResponse) {
        // Mark the analytics user as a parent or a child user depending on the response.
        if (response == WhoIsUsingThisDeviceResponse.MANAGE_MY_FAMILY) {
            AnalyticsProperties.setParentUser(applicationContext, parentRepository)
        }
        else if (response == WhoIsUsingThisDeviceResponse.PROTECT_THIS_DEVICE) {
            AnalyticsProperties.setChildUser(applicationContext, deviceRepository)
        }

        presenter.present(router.whoIsUsingThisDeviceResponse(requireState, response))
    }

    override fun onPlanSelected() {
        presenter.present(router.planSelected(requireState))
    }

    /**
     * Lets the router handle activity results first; otherwise handles the result of the
     * device enrolment options activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without a SignedInState every result is ignored, including those the router would
        // handle.
        val state = this.state ?: return

        // A non-null step from the router wins; request codes are checked only when the router
        // returns null.
        when (val step = router.handleActivityResult(state, requestCode, resultCode, data)) {
            null -> {
                when (requestCode) {
                    10002 -> {
                        when {
                            (resultCode == Activity.RESULT_OK) && deviceRepository.isEnrolled() -> {
                                onEnrolmentComplete()
                            }
                            (resultCode == 20001) -> {
                                presenter.present(router.noEnrollableUsers(state))
                            }
                        }
                    }
                }
            }
            else -> presenter.present(step)
        }
    }

    override fun onLocationOnBoardingNext(fragment: LocationOnBoardingFragment) {
        presenter.present(router.locationOnBoardingNext(deviceRepository))
    }

    companion object {
        /**
         * Tag used when logging, for example the null current user after account creation.
         */
        private val TAG = SignInActivity::class.java.simpleName
    }
}
