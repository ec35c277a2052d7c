package com.branetro.ui.signin

import android.content.Intent
import com.branetro.network.FzSession
import com.branetro.network.model.UserDetailDto
import com.branetro.repository.DeviceRepository
import com.branetro.ui.signin.fragments.WhoIsUsingThisDeviceResponse

/**
 * Router that associates each sign-in state with the next step
 */
interface SignInRouter {
    /**
     * Returns the next step when the user opts to update password
     */
    fun passwordReset(username: String): Step

    /**
     * Returns the next step when the user has signed in successfully
     */
    fun signInSuccessful(state: SignedInState): Step

    /**
     * Returns the signIn step for this router
     */
    fun signIn(username: String): Step

    /**
     * Returns the next step for a complete registration required situation
     */
    fun completeRegistrationRequired(username: String, session: FzSession): Step

    /**
     * Returns the next step for the user's answer to the 'who is using this device' question.
     */
    fun whoIsUsingThisDeviceResponse(state: SignedInState,
                                     response: WhoIsUsingThisDeviceResponse): Step

    /**
     * Returns the next step after the parental PIN has been assigned
     */
    fun assignedParentalPin(state: SignedInState): Step

    /**
     * Returns the next step after a child has been created
     */
    fun childCreated(state: SignedInState, child: UserDetailDto): Step

    /**
     * Returns the next step when there are no users that can be enrolled
     */
    fun noEnrollableUsers(state: SignedInState): Step

    /**
     * Returns the next step when all students have been claimed
     */
    fun studentsClaimed(state: SignedInState): Step

    /**
     * Returns the next step when no student were found for the parent from api
     */
    fun noStudentFound(state: SignedInState): Step

    /**
     * Returns the next step when a plan is selected
     */
    fun planSelected(state: SignedInState): Step

    /**
     * Returns the next step when an account needs to be made before anything else
     */
    fun signUpRequired(username: String): Step

    /**
     * Returns the next step when the privacy policy has been accepted
     */
    fun privacyPolicyAccepted(state: SignedInState?, username: String): Step

    /**
     * Returns the next step when account has been verified
     */
    fun accountVerified(state: SignedInState): Step

    /**
     * Return the next step when the child creation step is skipped
     */
    fun skippedAddingChild(): Step

    /**
     * Return the next step when signing in after account creation is successful
     */
    fun signedInAfterAccountCreation(state: SignedInState, username: String): Step

    /**
     * Returns the next step after a webview has completed on its own
     */
    fun accountSetupWebViewCompleted(state: SignedInState, hasUpgradedSuccessfully: Boolean): Step

    /**
     * Returns the next step when device addition is completed
     */
    fun deviceAdditionCompleted(state: SignedInState): Step

    /**
     * Pass through any activity or fragment results that
     * need to be processed by the router
     */
    fun handleActivityResult(state: SignedInState, requestCode: Int, resultCode: Int, data: Intent?): Step?

    /**
     * Returns the next step when the user has redeemed a referral code.
     */
    fun referralCodeRedeemed(session: FzSession): Step =
        throw IllegalStateException("not supported or implemented")

    /**
     * Default for every implementation unless overridden: an enrolled device moves to location
     * onboarding with the same DeviceRepository. Unlike referralCodeRedeemed, which throws unless
     * overridden, this needs no override.
     */
    fun deviceEnrolled(repository: DeviceRepository): Step = Step.LocationOnBoarding(repository)

    /**
     * Ends the enrolment chain after location onboarding by launching the MobileZone welcome
     * activity. The same DeviceRepository instance is passed on unchanged.
     */
    fun locationOnBoardingNext(repository: DeviceRepository): Step = Step.LaunchMobileZoneWelcomeActivity(repository)
}
