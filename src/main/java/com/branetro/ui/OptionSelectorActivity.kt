/*
 * Shows a single-choice list built only from the launching intent's extras, and hands the tapped
 * row's index back as the activity result.
 */
package com.branetro.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import au.com.branetro.R
import com.branetro.analytics.AnalyticsScreen

/**
 * Lists the "OPTIONS" strings under "TITLE" with "SELECTED_OPTION_INDEX" checked; tapping one
 * finishes with RESULT_OK and its index in "SELECTED_OPTION_INDEX".
 */
class OptionSelectorActivity : BaseActivity() {

    override fun getAnalyticsScreen(): AnalyticsScreen? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_option_selector)

        findViewById<TextView>(R.id.option_selector_title).text = intent.getStringExtra("TITLE")

        // A missing "OPTIONS" extra gives an empty list instead of null, so the screen opens with
        // no rows.
        val options = intent.getStringArrayListExtra("OPTIONS").orEmpty()
        val list = findViewById<ListView>(R.id.option_list)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, options)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        val selectedIndex = intent.getIntExtra("SELECTED_OPTION_INDEX", -1)
        // The -1 default checks nothing, and any index outside the list, such as 3 with three
        // options, is skipped rather than passed to setItemChecked.
        if (selectedIndex in options.indices) {
            list.setItemChecked(selectedIndex, true)
            list.setSelection(selectedIndex)
        }
        // The adapter holds options in their given order, so position is directly the index into
        // that list.
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra("SELECTED_OPTION_INDEX", position))
            finish()
        }
    }
}
