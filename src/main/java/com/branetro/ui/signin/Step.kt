/*
 * Defines each screen or action of the sign-in and onboarding flow as a subclass of a sealed
 * class, so a `when` over a Step can cover every case without an `else`. Each subclass carries the
 * data its step needs. Later steps often carry an FzSession together with a zone id or user id.
 * Classes with a protected constructor expose only read-only properties, because their setters are
 * private to the class.
 */
package com.branetro.ui.signin

import com.branetro.network.FzSession
import com.branetro.repository.DeviceRepository
import com.branetro.repository.ParentRepository
import com.branetro.ui.signin.fragments.MinimalChildCreationFragment

/**
 * Marker subclasses such as Welcome, PrivacyPolicy and WhoIsUsingThisDevice hold no data. They are
 * told apart only by their type.
 */
sealed class Step {
    class Welcome : Step()
    class SignIn(val username: String) : Step()
    class PasswordReset(val username: String) : Step() {
    }

    class ReferralRedeem protected constructor(): Step() {
        var code: String? = null
            private set
    }

    class CreateAccount(val username: String, val zoneSource: String) : Step() {
    }
    class PrivacyPolicy : Step()
    class VerifyAccount(val session: FzSession, val username: String) : Step()
    /**
     * The userId and zoneId passed here are plain strings. Nothing in this class checks that they
     * are non-empty.
     */
    class AssignPin(val session: FzSession,
                    val username: String,
                    val userId: String,
                    val zoneId: String) : Step()
    class ClaimStudents(val session: FzSession,
                        val zoneId: String,
                        val email: String,
                        val country: String) : Step()
    class FzOneCreateAccount(val username: String) : Step()
    class BraneTroCompleteRegistrationReminder(val username: String,
                                                 val session: FzSession) : Step()
    class ShowURL protected constructor(): Step() {
        var url: String? = null
            private set
    }
    class MessageDialog protected constructor() : Step() {
        var message: String? = null
            private set
        var title: String? = null
            private set
    }
    /**
     * canGoBack is carried as data alongside the session and zone. This class does not act on it.
     */
    class SelectOwner(val session: FzSession, val canGoBack: Boolean, val zoneId: String) : Step()
    class ActivateManagedDevice(val session: FzSession,
                                val userId: String,
                                val zoneId: String) : Step()

    /**
     * Every property here is private, so code outside CreateChild cannot read the session, zone,
     * mode, title or subtitle. The subtitle defaults to null when it is omitted.
     */
    class CreateChild(private val session: FzSession,
                               private val zoneId: String,
                               private val mode: MinimalChildCreationFragment.Mode,
                               private val title: Int,
                               private val subtitle: Int? = null) : Step()

    class AccountSetupWebView protected constructor(): Step() {
        var session: FzSession? = null
            private set
        var setupUrl: String? = null
            private set
        var userId: String? = null
            private set
    }
    class LaunchZoneManagerMainActivity(val repository: ParentRepository,
                                        val justSignedUp: Boolean) : Step() {
    }
    class WhoIsUsingThisDevice : Step()
    /**
     * The three flags are independent booleans. Any combination can be built, including
     * allowPremium true with allowInsights false.
     */
    class SelectPlan(val zoneId: String,
                     val allowInsights: Boolean,
                     val allowPremium: Boolean,
                     val hasActiveInsightsSubscription: Boolean) : Step()
    class ShowTutorial protected constructor(): Step() {
        var tutorial: String? = null
            private set
        var requestCode: Int = 0
            private set
    }
    /**
     * The repository is private and is only held, so this step exposes no data to readers.
     */
    class LocationOnBoarding(private val repository: DeviceRepository) : Step() {
    }
    class LaunchMobileZoneWelcomeActivity(private val deviceRepository: DeviceRepository) : Step() {
    }
}
