/*
 * Decides the next sign-in Step from each reported outcome, mostly by reading the justSignedUp,
 * subscription and requiresVerification fields of SignedInState. The router keeps state:
 * whoIsUsingThisDeviceResponse records the user's answer, and childCreated later branches on it,
 * so that answer must be given first on the same instance. Paths that end in the zone manager main
 * activity first call parentRepository.onSessionLoggedIn with the session token and current user.
 */
package com.branetro.ui.signin

import android.content.Intent
import au.com.branetro.BuildConfig
import au.com.branetro.R
import com.branetro.app.App
import com.branetro.helper.VendorDeviceHelper
import com.branetro.network.FzSession
import com.branetro.network.model.UserDetailDto
import com.branetro.repository.DeviceRepository
import com.branetro.repository.ParentRepository
import com.branetro.ui.signin.fragments.MinimalChildCreationFragment
import com.branetro.ui.signin.fragments.WhoIsUsingThisDeviceResponse

class SignInRouterImpl(
    private val parentRepository: ParentRepository
) : SignInRouter {

    /**
     * We need to hold on to this state value because we have to know it when the
     * child creation step completes, and by that stage we no longer have a WhoIsUsingThisDevice
     * step to refer back to.
     */
    private var whoIsUsingThisDeviceResponse: WhoIsUsingThisDeviceResponse? = null

    override fun passwordReset(username: String) = Step.PasswordReset(username)

    /**
     * The state is not read; every successful sign-in goes to the privacy policy first.
     */
    override fun signInSuccessful(state: SignedInState) = Step.PrivacyPolicy()

    override fun signIn(username: String) = Step.SignIn(username)

    override fun whoIsUsingThisDeviceResponse(
        state: SignedInState,
        response: WhoIsUsingThisDeviceResponse
    ): Step {
        // Recorded before branching so childCreated can route by it; until this has run,
        // childCreated throws IllegalStateException.
        this.whoIsUsingThisDeviceResponse = response

        // With no subscription both flags are false. Otherwise children is true for a fresh
        // sign-up, or when the plan is upgrade-eligible and active; e.g. eligible but inactive and
        // not just signed up gives children false and upgradeable true, which still reaches
        // SelectPlan.
        val (children, subscriptionUpgradeable) = state.subscription?.let { subscription ->
            val children = state.justSignedUp || (subscription.isEligibleForUpgrade && subscription.isActivePlan())
            val subscriptionUpgradeable = subscription.isEligibleForUpgrade
            children to subscriptionUpgradeable
        } ?: (false to false)

        return when (response) {
            WhoIsUsingThisDeviceResponse.PROTECT_THIS_DEVICE -> {
                App.injector().fzNotificationChannels.setupChildChannels()
                // A fresh sign-up goes straight to child creation in full-name mode; an existing
                // account goes to owner selection instead.
                if (state.justSignedUp) {
                    Step.CreateChild(state.session, state.zoneId, MinimalChildCreationFragment.Mode.FULL_NAME, R.string.child_details)
                } else {
                    Step.SelectOwner(state.session, true, state.zoneId)
                }
            }
            WhoIsUsingThisDeviceResponse.MANAGE_MY_FAMILY ->  {
                // Runs before either branch, so the parent repository is logged in whether the
                // user sees plan selection or the main activity.
                parentRepository.onSessionLoggedIn(state.session.authToken, state.currentUser)
                App.injector().fzNotificationChannels.setupParentChannels()
                if (children || subscriptionUpgradeable) {
                    // The last argument is true only for accounts that were not just signed up.
                    Step.SelectPlan(state.zoneId, children, subscriptionUpgradeable, !state.justSignedUp)
                } else {
                    Step.LaunchZoneManagerMainActivity(parentRepository, state.justSignedUp)
                }
            }
        }
    }

    override fun assignedParentalPin(state: SignedInState): Step {
        return if (state.justSignedUp) {
            // Newly signed-up users skip the question: they are routed as MANAGE_MY_FAMILY, which
            // also records that answer for a later childCreated.
            whoIsUsingThisDeviceResponse(state, WhoIsUsingThisDeviceResponse.MANAGE_MY_FAMILY)
        } else {
            Step.WhoIsUsingThisDevice()
        }
    }

    override fun planSelected(state: SignedInState): Step {
        return if (state.justSignedUp) {
            Step.ClaimStudents(
                state.session,
                state.zoneId,
                state.username,
                state.locale ?: throw IllegalStateException("Locale is required")
            )
        } else {
            parentRepository.onSessionLoggedIn(state.session.authToken, state.currentUser)
            Step.LaunchZoneManagerMainActivity(parentRepository, state.justSignedUp)
        }
    }

    override fun studentsClaimed(state: SignedInState): Step {
        // The login call's result is discarded by let; it only orders the call before the step is
        // built.
        return parentRepository.onSessionLoggedIn(state.session.authToken, state.currentUser).let {
            Step.LaunchZoneManagerMainActivity(parentRepository, state.justSignedUp)
        }
    }

    override fun noStudentFound(state: SignedInState): Step {
        return if (state.justSignedUp) {
            // Only fresh sign-ups go to child creation; childCreated then routes by the earlier
            // recorded answer, e.g. MANAGE_MY_FAMILY ends in the main activity.
            Step.CreateChild(
                state.session,
                state.zoneId,
                MinimalChildCreationFragment.Mode.FULL_NAME,
                R.string.child_details)
        } else {
            parentRepository.onSessionLoggedIn(state.session.authToken, state.currentUser).let {
                Step.LaunchZoneManagerMainActivity(parentRepository, state.justSignedUp)
            }
        }
    }

    override fun childCreated(state: SignedInState, child: UserDetailDto): Step {
        // Throws if whoIsUsingThisDeviceResponse never ran on this router instance.
        return when (whoIsUsingThisDeviceResponse ?: throw IllegalStateException("whoIsUsingThisDeviceResponse is null")) {
            WhoIsUsingThisDeviceResponse.PROTECT_THIS_DEVICE ->
                Step.ActivateManagedDevice(state.session, child.user.id, state.zoneId)
            WhoIsUsingThisDeviceResponse.MANAGE_MY_FAMILY->
                parentRepository.onSessionLoggedIn(state.session.authToken, state.currentUser).let {
                    Step.LaunchZoneManagerMainActivity(parentRepository, state.justSignedUp)
                }
        }
    }

    override fun noEnrollableUsers(state: SignedInState): Step =
        // The child is added through the parent repository's session and zone.
        parentRepository.onSessionLoggedIn(state.session.authToken, state.currentUser).let {
            Step.CreateChild(state.session, state.zoneId, MinimalChildCreationFragment.Mode.FULL_NAME, R.string.child_details)
        }

    override fun completeRegistrationRequired(username: String, session: FzSession): Step =
        Step.BraneTroCompleteRegistrationReminder(username, session)

    override fun signUpRequired(username: String): Step {
        // Ordinary builds go to the privacy policy first. A BraneTro phone or the FZONE APK
        // build goes straight to FzOne account creation.
        return if (!VendorDeviceHelper.isBraneTroPhone() && !BuildConfig.IS_FZONE_APK) {
            Step.PrivacyPolicy()
        } else {
            Step.FzOneCreateAccount(username)
        }
    }

    override fun privacyPolicyAccepted(state: SignedInState?, username: String): Step =
        when {
            // A null state means no one is signed in yet, so an account is created for the given
            // username.
            state == null -> Step.CreateAccount(username, "branetro_app_android")
            // Verification comes before the device question whenever the state requires it.
            state.requiresVerification ->
                Step.VerifyAccount(session = state.session, username = state.username)
            else -> Step.WhoIsUsingThisDevice()
        }

    override fun accountVerified(state: SignedInState): Step =
        Step.AssignPin(state.session, state.username, state.userId, state.zoneId)

    /**
     * Passes true as the just-signed-up flag without any state to read it from.
     */
    override fun skippedAddingChild(): Step =
        Step.LaunchZoneManagerMainActivity(parentRepository, true)

    override fun signedInAfterAccountCreation(state: SignedInState, username: String): Step =
        when {
            state.requiresVerification ->
                Step.VerifyAccount(session = state.session, username = state.username)
            else -> Step.AssignPin(state.session, state.username, state.userId, state.zoneId)
        }

    /**
     * hasUpgradedSuccessfully is not read, so both outcomes log in and launch the main activity
     * the same way.
     */
    override fun accountSetupWebViewCompleted(state: SignedInState, hasUpgradedSuccessfully: Boolean): Step =
        parentRepository.onSessionLoggedIn(state.session.authToken, state.currentUser).let {
            Step.LaunchZoneManagerMainActivity(parentRepository, true)
        }

    override fun deviceAdditionCompleted(state: SignedInState): Step =
        Step.LaunchZoneManagerMainActivity(parentRepository, true)

    /**
     * No request code is handled here; null is returned for every result.
     */
    override fun handleActivityResult(
        state: SignedInState,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Step? = null
}
