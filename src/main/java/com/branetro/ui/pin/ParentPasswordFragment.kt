/*
 * Runs the parent sign-in screen: it prefills the username, collects a password, and passes both
 * to the hosting activity. onAttach binds the host as Delegate, and onCreate resolves the
 * username. onViewCreated prefills the fields and sends both the keyboard Go action and the next
 * button to onImeActionGo, which reads the fields and calls the delegate.
 */
package com.branetro.ui.pin

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.Fragment
import au.com.branetro.R
import com.branetro.repository.DeviceRepository
import com.branetro.repository.Preferences

class ParentPasswordFragment: Fragment() {

  interface Delegate {
    fun onPasswordEntryDone(fragment: ParentPasswordFragment, username: String, password: String)
  }

  private var username: String = ""
  lateinit var delegate: Delegate

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Tries the device's primary zone owner, then the saved parent username, then an empty string,
    // so username is never null.
    username =  DeviceRepository.get().device?.primaryZoneOwnerUsername
      ?: Preferences().getParentUsername()
      ?: ""
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_parent_password_entry, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Prefills only on first creation, so text restored from saved state is not overwritten.
    if (savedInstanceState == null) {
      val usernameEditText = view.findViewById<EditText>(R.id.Username)
      usernameEditText?.setText(username)

      // When a username is already known, focus goes straight to the password field.
      if (username.isNotEmpty()) {
        val passwordEditText = view.findViewById<EditText>(R.id.Password)
        passwordEditText?.requestFocus()
      }
    }

    val passwordEditText = view.findViewById<EditText>(R.id.Password)
    passwordEditText?.setOnEditorActionListener { _, actionId, _ ->
      when (actionId) {
        EditorInfo.IME_ACTION_GO -> {
          onImeActionGo()
          true
        }
        else -> {
          // Returning false lets the system handle every action other than Go.
          false
        }
      }
    }

    val nextButton = view.findViewById<View>(R.id.next)
    nextButton?.setOnClickListener {
      onImeActionGo()
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)

    // A host that does not implement Delegate fails here with IllegalArgumentException, so
    // delegate is set before any submit.
    this.delegate = context as? Delegate
      ?: throw IllegalArgumentException("Hosting Activity must implement Delegate interface")
  }

  private fun onImeActionGo() {
    // Reads the fields as they are at submit time, so an edited username wins over the prefilled
    // one.
    val username = view?.findViewById<EditText>(R.id.Username)?.text.toString()
    val password = view?.findViewById<EditText>(R.id.Password)?.text.toString()

    delegate.onPasswordEntryDone(this, username, password)
  }
}
