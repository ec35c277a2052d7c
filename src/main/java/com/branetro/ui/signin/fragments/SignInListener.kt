/*
 * Callbacks for sign-in actions; each passes the email, and sign-in also passes a password.
 */
package com.branetro.ui.signin.fragments

interface SignInListener {
    fun onForgotPasswordClicked(email: String)
    fun onSignInClicked(email: String, password: String)
    fun onSignUpClicked(email: String)
    fun onAccountCompletionRequired(email: String)
}
