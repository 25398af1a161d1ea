/*
 * Provides a toolbar that builds one weighted button per ToolbarButton whenever ToolItems is
 * assigned. The selected state of each button's background layout serves as its enabled flag, and
 * every button starts enabled. Each build stores a ButtonViews on the item and in holders at the
 * same index. setItemSelected reaches a button through holders, and resetSelection through the
 * item. A tap reaches toolbarListener only while that flag is set, and a long press goes through
 * ToolbarLongClickListener.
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
import com.cyvotec.gwoneui.datastore.ToolbarButtonName
import app.navigation.ButtonViews
import app.navigation.ToolbarButton
import app.navigation.ToolbarButtonListener
import app.navigation.ToolbarLongClickListener
import app.util3.FileLogger

class NAToolBar : FrameLayout {

    var toolbarListener: ToolbarButtonListener? = null

    private var items : ArrayList<ToolbarButton> = arrayListOf()
    private val holders : ArrayList<ButtonViews> = arrayListOf()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, attrs.styleAttribute)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    private fun applyItems(bar: NAToolBar, value: ArrayList<ToolbarButton>) {
        bar.items = value
    }

    /**
     * Clearing the old views and holders first keeps holders index-aligned with items after each
     * rebuild.
     */
    fun initView(bar: NAToolBar){
        FileLogger.writeLog(31, "NAToolBar initView")

        bar.removeAllViews()
        holders.clear()

        val resource = bar.resources

        val container = LinearLayout(bar.context)
        val sizeParam = LinearLayout.LayoutParams(0, -1)
        sizeParam.weight = 1f
        sizeParam.gravity = Gravity.CENTER_VERTICAL

        for (item in items.withIndex()) {
            val layInflate = View.inflate(bar.context, R.layout.tool_button, null)
            val toolButton = layInflate as LinearLayout
            toolButton.let {
                val skinMain = it.findViewById<LinearLayout>(R.id.tool_skin_main)
                val skinBg = it.findViewById<LinearLayout>(R.id.tool_skin_bg)
                val icon = it.findViewById<LinearLayout>(R.id.tool_icon)
                val name = it.findViewById<TextView>(R.id.tool_name)

                // Only the multi button shows a text label; every other button shows just its
                // icon.
                name.visibility = if (item.value.buttonName == ToolbarButtonName.multi) View.VISIBLE else View.GONE

                val buttonViews = ButtonViews()
                buttonViews.layout = skinBg
                buttonViews.label = name

                // Storing the views on the item lets resetSelection reach each button through
                // items without going through holders.
                item.value.views = buttonViews

                // The background and the label share the same two colors: backgroundColor while
                // selected (enabled) and unselectColor otherwise.
                val drawableBg = StateListDrawable()
                drawableBg.addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(resource.getColor(item.value.backgroundColor)))
                drawableBg.addState(intArrayOf(), ColorDrawable(resource.getColor(item.value.unselectColor)))

                val textColor = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()), intArrayOf(
                        resource.getColor(item.value.backgroundColor),
                        resource.getColor(item.value.unselectColor)
                    )
                )

                skinBg.setBackground(drawableBg)
                name.setTextColor(textColor)

                icon.setBackgroundResource(item.value.iconResId)

                // Every button starts enabled, whatever state it had before the rebuild.
                skinBg.isSelected = true

                container.addView(toolButton, sizeParam)

                holders.add(buttonViews)
                toolButton.setOnClickListener {
                    // skinBg is passed in so the enabled check reads its state at tap time, not at
                    // build time.
                    onItemClick(skinBg, bar, item.value, item.index, it)
                }

                toolButton.setOnLongClickListener(ToolbarLongClickListener(bar, item.value, item.index))
            }
        }

        bar.addView(container, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    /**
     * Reports the long press as handled even when no toolbarListener is set, and ignores the
     * enabled flag.
     */
    fun onItemLongClick(bar: NAToolBar, item: ToolbarButton, position: Int, view: View): Boolean {
        bar.toolbarListener?.onButtonLongPress(item, position)
        return true
    }

    private fun onItemClick(layout: LinearLayout, bar: NAToolBar, item: ToolbarButton, position: Int, view: View) {
        // Only enabled (selected) buttons forward the click
        if (layout.isSelected) {
            bar.toolbarListener?.onButtonTap(item, position)
        }
    }

    /**
     * Re-enables every button that has been built; items whose views are still null are skipped.
     */
    fun resetSelection() {
        for (item in items) {
            val v = item.views
            if (v != null) {
                v.layout.isSelected = true
            }
        }
    }

    /**
     * Returns the first item with that name, or null when there is none.
     */
    fun findItem(name: ToolbarButtonName) : ToolbarButton? {
        for(item in items)
        {
            if (item.buttonName == name)
                return item
        }
        return null
    }

    /**
     * Only the first item with a matching name is changed, and nothing happens when none matches.
     * The list index is used directly in holders, which depends on holders matching items one for
     * one. For example, with items [a, b, multi] and type multi, holders[2] is updated.
     */
    fun setItemSelected(type: ToolbarButtonName, selected: Boolean)
    {
        val views = items.mapIndexed { index, item ->
            Pair(index, item.buttonName)
        }

        for(pair in views)
        {
            val index = pair.first
            val name = pair.second

            if (name == type) {
                holders[index].layout.isSelected = selected
                return
            }
        }
    }

    /**
     * Assigning stores the list and rebuilds every button at once, so all buttons come back
     * enabled.
     */
    var ToolItems: ArrayList<ToolbarButton>
        get() {
            return items
        }
        set(value) {
            applyItems(this, value)
            initView(this)
        }
}
