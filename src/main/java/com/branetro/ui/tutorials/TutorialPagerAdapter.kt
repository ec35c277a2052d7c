/*
 * Supplies a ViewPager with one text page per tutorial page. Each page view is inflated on demand
 * and filled with a title and message that the tutorial manager looks up. It is attached to the
 * pager's container and removed again when the pager discards it. The inflated view is itself the
 * page key, so the identity check in isViewFromObject matches keys to views.
 */
package com.branetro.ui.tutorials

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import au.com.branetro.R

import com.branetro.model.Tutorial
import com.branetro.repository.TutorialManager

class TutorialPagerAdapter(
    private val tutorialManager: TutorialManager,
    private val tutorial: Tutorial
) : PagerAdapter() {
    override fun getCount(): Int {
        return tutorial.pages()
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = tutorial.getPage(position)
        val layoutInflater = LayoutInflater.from(container.context)
        val item = layoutInflater.inflate(R.layout.item_tutorial_text, container, false)
        val title = item.findViewById<TextView>(R.id.title)
        title.text = tutorialManager.getPageTextTitle(tutorial, page)
        val message = item.findViewById<TextView>(R.id.message)
        message.text = tutorialManager.getPageTextMessage(tutorial, page)
        item.tag = position.toString()
        // The two -1 values are width and height equal to MATCH_PARENT, so the page fills the
        // container.
        container.addView(item, -1, -1)
        return item
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
