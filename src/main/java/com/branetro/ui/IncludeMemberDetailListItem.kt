/*
 * A compound list row that inflates its own layout into itself and sets up an icon, title,
 * subtitle, arrow and divider from the IncludeMemberDetailListItem XML attributes. The init block
 * reads every attribute first, then inflates the layout with this view as parent, then pushes the
 * values into the child views. Part of that work goes through the title and subtitle properties,
 * which look up their views on each call and so depend on inflation having happened. The typed
 * array is recycled in finally, so it is released even if reading or inflating throws.
 */
package com.branetro.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import au.com.branetro.R

/**
 * The only constructor takes a non-null AttributeSet, which fits creation from an XML layout.
 */
class IncludeMemberDetailListItem(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    /**
     * These properties have no backing field; they are declared before init, which uses them.
     */
    var title: CharSequence?
        get() = findViewById<TextView>(R.id.member_detail_item_title).text
        set(value) {
            findViewById<TextView>(R.id.member_detail_item_title).text = value
        }

    var subtitle: CharSequence?
        get() = findViewById<TextView>(R.id.member_detail_item_sub_title).text
        set(value) {
            // A null or empty value hides the subtitle and keeps its earlier text, so the getter
            // still returns that text; any other value shows the view and sets the text.
            if (value.isNullOrEmpty()) {
                findViewById<TextView>(R.id.member_detail_item_sub_title).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.member_detail_item_sub_title).visibility = View.VISIBLE
                findViewById<TextView>(R.id.member_detail_item_sub_title).text = value
            }
        }

    init {
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.IncludeMemberDetailListItem, 0, 0)

        try {
            // -1 marks an unset resource.
            val icon = attributes.getResourceId(R.styleable.IncludeMemberDetailListItem_detailIcon, -1)
            // Missing string attributes become empty strings, so a row without detailSubtitle ends
            // up with its subtitle hidden.
            val title = attributes.getString(R.styleable.IncludeMemberDetailListItem_detailTitle) ?: ""
            val bold = attributes.getBoolean(R.styleable.IncludeMemberDetailListItem_detailTitleBold, false)
            val titleColor = attributes.getResourceId(R.styleable.IncludeMemberDetailListItem_detailTitleColor, -1)
            val subTitle = attributes.getString(R.styleable.IncludeMemberDetailListItem_detailSubtitle) ?: ""
            val arrow = attributes.getBoolean(R.styleable.IncludeMemberDetailListItem_detailShowsArrow, false)
            val divider = attributes.getBoolean(R.styleable.IncludeMemberDetailListItem_detailShowDivider, false)

            // With attachToRoot set to true, the layout's children are added under this
            // RelativeLayout and inflate returns this, so view and this refer to the same tree.
            val view = LayoutInflater.from(context).inflate(R.layout.include_member_detail_list_item, this, true)

            if(icon == -1) {
                // INVISIBLE rather than GONE keeps the space the icon takes up in the layout.
                view.findViewById<ImageView>(R.id.member_detail_item_icon).visibility = View.INVISIBLE
            } else {
                view.findViewById<ImageView>(R.id.member_detail_item_icon).setImageResource(icon)
            }

            this.title = title

            if(bold) {
                // The current typeface is passed back with BOLD, so its family is kept and only
                // the weight changes.
                view.findViewById<TextView>(R.id.member_detail_item_title).setTypeface(view.findViewById<TextView>(R.id.member_detail_item_title).typeface, Typeface.BOLD)
            }
            if(titleColor != -1) {
                // titleColor is a resource id, so it is resolved to a color value before it is
                // applied.
                view.findViewById<TextView>(R.id.member_detail_item_title).setTextColor(ContextCompat.getColor(context, titleColor))
            }

            this.subtitle = subTitle
            // Both flags default to false, so the arrow and the divider are hidden unless the XML
            // sets their attributes to true.
            view.findViewById<ImageView>(R.id.member_detail_image_arrow).visibility = if(!arrow) View.GONE else View.VISIBLE
            view.findViewById<View>(R.id.member_detail_divider).visibility = if(!divider) View.GONE else View.VISIBLE
        } finally {
            attributes.recycle()
        }
    }
}
