package com.branetro.ui.referral

/**
 * State of the referral-code redemption screen, held by ReferralViewModel (nothing sets it yet).
 */
sealed class ReferralState
