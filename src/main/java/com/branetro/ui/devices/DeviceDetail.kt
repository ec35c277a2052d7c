/*
 * Compound row view that inflates a title, a value text and an optional divider from a layout,
 * reading the title and divider flag from XML attributes once at construction; callers then set
 * and read the value through the text property.
 */
package com.branetro.ui.devices

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import au.com.branetro.R

class DeviceDetail(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    init {

        val array = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.DeviceDetail,
                0, 0
        )

        try {
            val text = array.getString(R.styleable.DeviceDetail_titleText)
            val showDivider = array.getBoolean(R.styleable.DeviceDetail_showDivider, false)

            val v = LayoutInflater.from(context).inflate(R.layout.device_detail_layout, this, true)

            v.findViewById<TextView>(R.id.device_detail_title).text = text

            val divider = v.findViewById<View>(R.id.device_detail_divider)
            // The divider stays hidden unless showDivider is set true in XML.
            divider.visibility = if (showDivider) VISIBLE else GONE
        } finally {
            // Recycling in finally frees the typed array even if inflation or lookup throws.
            array.recycle()
        }
    }

    var text: CharSequence
        get() = findViewById<TextView>(R.id.device_detail_text).text
        set(value) {
            findViewById<TextView>(R.id.device_detail_text).text = value
        }
}
