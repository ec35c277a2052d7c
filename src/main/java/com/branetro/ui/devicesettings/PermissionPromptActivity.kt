/*
 * Shows a fixed permission prompt. onCreate inflates the dialog layout, fills the title and two
 * step texts from string resources, and wires the primary button to close the screen. Callers
 * start it with the intent from newIntent.
 */
package com.branetro.ui.devicesettings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import au.com.branetro.R

class PermissionPromptActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_permission_prompt)

    findViewById<Button>(R.id.button_primary).setOnClickListener {
      finish()
    }

    findViewById<TextView>(R.id.text_title).text = getString(R.string.permission_dialog_title)
    // The launcher app name is wrapped in bold tags and put into the step-one format string. The
    // result is then parsed as HTML, so the name shows in bold.
    findViewById<TextView>(R.id.text_step_1).text = Html.fromHtml(
      String.format(
        getString(R.string.permission_dialog_step_1),
        "<b>${getString(R.string.app_name_launcher_screen)}</b>"
      )
    )
    findViewById<TextView>(R.id.text_step_2).text = getString(R.string.permission_dialog_step_2)
  }

  companion object {

    fun newIntent(context: Context): Intent {
      return Intent(context, PermissionPromptActivity::class.java)
    }
  }

}
