/*
 * Which privacy policy dialog button was tapped, reported to its listener.
 */
package com.branetro.ui.signin.fragments

enum class ShowPrivacyPolicyResponse {
    ACCEPTED_PRIVACY_POLICY,
    REJECTED_PRIVACY_POLICY
}
