/*
 * Carries the session, user and zone ids, and the flags SignInRouterImpl reads to choose each next
 * step; subscription alone is a var, so it can be replaced after construction.
 */
package com.branetro.ui.signin

import com.branetro.network.FzSession
import com.branetro.network.model.CurrentUser
import com.branetro.network.model.SubscriptionDto

data class SignedInState(val justSignedUp: Boolean,
                         val session: FzSession,
                         val username: String,
                         val currentUser: CurrentUser,
                         val userId: String,
                         val zoneId: String,
                         var subscription: SubscriptionDto?,
                         val requiresVerification: Boolean,
                         val locale: String? = null)
