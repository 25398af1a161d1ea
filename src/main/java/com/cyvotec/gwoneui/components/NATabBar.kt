/*
 * Provides a tab strip that builds one equally weighted button per TabBarItem whenever TabItems is
 * assigned. Each rebuild replaces all child views and holders and highlights index 0. tabViews
 * stays index-aligned with items, so a position means the same tab in both. A tap highlights that
 * tab and stores it in selectedIndex, unless its tag marks the menu or messenger tab. Either way,
 * tabListener is told about the tap. selectTab performs a click, so it goes through the same path.
 */
package com.cyvotec.gwoneui.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.DispStatus
import app.navigation.TabBarItem
import app.navigation.TabItemListener
import app.util3.FileLogger

class NATabBar : FrameLayout {

    var tabListener: TabItemListener? = null
    /**
     * This changes only when a tab whose tag is neither tab_menu nor tab_messenger is tapped.
     */
    var selectedIndex: Int = 0
    private var items = ArrayList<TabBarItem>()
    /**
     * Filled in item order by initView, so holder i belongs to items[i].
     */
    private val tabViews = ArrayList<TabViewHolder>()

    inner class TabViewHolder  {
        lateinit var viewRoot: LinearLayout
        lateinit var skinBg: LinearLayout
        lateinit var name: TextView
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, attrs.styleAttribute)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    private fun applyItems(bar: NATabBar, value: ArrayList<TabBarItem>) {
        bar.items = value
    }

    private fun initView(bar: NATabBar){
        FileLogger.writeLog(31, "NATabBar initView")

        // Removing the old children and holders first keeps a repeat assignment from stacking a
        // second set of buttons.
        bar.removeAllViews()
        tabViews.clear()

        val resource = bar.resources

        val container = LinearLayout(bar.context)
        // Width 0 with weight 1 gives every tab an equal share of the row, and -1 is MATCH_PARENT
        // height. For example, four tabs in a 1080 px row get 270 px each.
        val sizeParam = LinearLayout.LayoutParams(0, -1)
        sizeParam.weight = 1f
        sizeParam.gravity = Gravity.CENTER_VERTICAL

        for (item in bar.items.withIndex()) {
            val layInflate = View.inflate(bar.context, R.layout.tab_button, null)
            val tabButton = layInflate as LinearLayout
            tabButton.let {
                val skinMain = it.findViewById<LinearLayout>(R.id.tab_skin_main)
                val skinBg = it.findViewById<LinearLayout>(R.id.tab_skin_bg)
                val icon = it.findViewById<LinearLayout>(R.id.tab_icon)
                val name = it.findViewById<TextView>(R.id.tab_name)

                // The title is still set and colored below, but the label stays hidden.
                name.visibility = View.GONE

                val holder = TabViewHolder()
                holder.viewRoot = tabButton
                holder.skinBg = skinBg
                holder.name = name

                icon.setBackgroundResource(item.value.iconResId)
                name.text = item.value.title

                // StateListDrawable uses the first state set that matches, so the selected entry
                // goes first and the empty set acts as the fallback for every other state.
                val drawableBg = StateListDrawable()
                drawableBg.addState(intArrayOf(android.R.attr.state_selected), resource.getDrawable(item.value.selectedBackgroundColor))
                drawableBg.addState(intArrayOf(), resource.getDrawable(item.value.normalBackgroundColor))

                val drawableTint = StateListDrawable()
                drawableTint.addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(resource.getColor(item.value.selectedTintColor)))
                drawableTint.addState(intArrayOf(), ColorDrawable(resource.getColor(item.value.normalTintColor)))

                val textColor = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()), intArrayOf(
                        resource.getColor(item.value.selectedTintColor),
                        resource.getColor(item.value.normalTintColor)
                    )
                )

                icon.setBackground(drawableBg)
                skinBg.setBackground(drawableTint)
                name.setTextColor(textColor)

                container.addView(tabButton, sizeParam)

                tabViews.add(holder)
                tabButton.setOnClickListener {
                    // Menu and messenger tabs behave as actions: the listener hears them, but the
                    // highlight and selectedIndex stay on the previous tab.
                    if (item.value.tag != DispStatus.tab_menu && item.value.tag != DispStatus.tab_messenger) {
                        bar.selectedIndex = item.index
                        bar.updateSelection(bar.selectedIndex)
                    }
                    bar.tabListener?.onTabItemSelected(item.value, item.index, true)
                }
            }
        }

        bar.addView(container, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // A fresh build always starts with the first tab highlighted.
        updateSelection(0)
    }

    /**
     * Each holder is compared against index, so an index outside the list clears every highlight.
     */
    private fun updateSelection(index: Int) {
        // Reset the selection
        for (holder in tabViews.withIndex()) {
            holder.let {
                val isSelected = index == it.index
                it.value.skinBg.isSelected = isSelected
                it.value.name.isSelected = isSelected
            }
        }
    }

    var TabItems: ArrayList<TabBarItem>
        get() {
            return items
        }
        set(value) {
            applyItems(this, value)
            initView(this)
        }

    fun getItem(index: Int): TabBarItem? {
        // Only indices past the end return null. With three items, index 3 gives null and index 2
        // gives the last item.
        if (index > items.size - 1) {
            return null
        }

        return items[index]
    }

    /**
     * The index must fall within the built tabs, which means TabItems has to be assigned first.
     * Because this clicks the view, the listener is notified and the menu/messenger rule applies.
     */
    fun selectTab(index: Int) {
        val holder = tabViews[index]
        holder.viewRoot.performClick()
    }


}
