/*
 * Provides a top navigation bar that inflates its own layout: a title, a left image button, a
 * right image button and a right text button. Each button gets a NavigationClickListener tagged 0,
 * 1 or 2, and the click handlers pass a tab index on to navigationListener. invalidate refreshes
 * both icons from the icon providers and posts a title-size check. That check shrinks the title to
 * a fixed 17 dip when it overlaps either right-hand control.
 */
package com.cyvotec.gwoneui.components

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.honorscredit.groupware.R
import app.navigation.NavigationClickListener
import app.navigation.TabSelectListener
import app.navigation.TabTitleSpec
import app.webview2.ActionRunnable

class NANavigationBar : LinearLayout {

    lateinit var rightButton: ImageView

    private val titleTextSize = 17f

    private lateinit var titleView: TextView
    private lateinit var leftButton: ImageView
    private lateinit var rightTextView: TextView
    var leftIconProvider: TabTitleSpec? = null
    var rightIconProvider: TabTitleSpec? = null
    var navigationListener: TabSelectListener? = null

    /**
     * Child lookups run right after inflation, so every lateinit view is set before any other
     * member can use it, provided the layout holds all four ids.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.new_top_navigation_bar, this, true)
        leftButton = findViewById(R.id.btn_top_left)
        rightButton = findViewById(R.id.btn_top_right)
        titleView = findViewById(R.id.txt_title)
        rightTextView = findViewById(R.id.btn_top_right_text)

        leftButton.setOnClickListener(NavigationClickListener(this, 0))
        rightButton.setOnClickListener(NavigationClickListener(this, 1))
        rightTextView.setOnClickListener(NavigationClickListener(this, 2))
    }

    /**
     * The hit rects are each child's bounds in its parent. The size is only ever set to 17 dip
     * here and never restored. Because || short-circuits, the second test runs only when the first
     * intersect returned false and left rect1 unchanged. For example, a title spanning x 0–300 and
     * a right button at 280–330 overlap, so the title is set to 17 dip.
     */
    fun adjustTitleSize(bar: NANavigationBar) {
        var rect1 = Rect()
        bar.titleView.getHitRect(rect1)

        var rect2 = Rect()
        bar.rightButton.getHitRect(rect2)

        var rect3 = Rect()
        bar.rightTextView.getHitRect(rect3)

        if (rect1.intersect(rect2) || rect1.intersect(rect3)){
            bar.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bar.titleTextSize)
        }
    }

    /**
     * The right image button and the right text both report index 1, so the listener cannot tell
     * which of the two was tapped.
     */
    fun onRightButtonClick(bar: NANavigationBar, view: View) {
        bar.navigationListener?.onTabSelected(1)
    }

    fun onLeftButtonClick(bar: NANavigationBar, view: View) {
        bar.navigationListener?.onTabSelected(0)
    }

    fun onRightTextClick(bar: NANavigationBar, view: View) {
        bar.navigationListener?.onTabSelected(1)
    }

    fun setRightTextVisibility(visibility: Int) {
        rightTextView.visibility = visibility
    }

    fun setRightButtonVisibility(visibility: Int) {
        rightButton.visibility = visibility
    }

    companion object {
        // The form the posted title-size runnable calls
        @JvmName("adjustTitleSizeOf")
        fun adjustTitleSize(bar: NANavigationBar) = bar.adjustTitleSize(bar)
    }

    /**
     * Setting a title does not re-check the title size; that happens only through the runnable
     * that invalidate posts.
     */
    fun setTitle(title: String?) {
        titleView.text = title
    }

    /**
     * Each call reapplies both icons, using the providers' iconRes as a drawable resource id. It
     * then posts an ActionRunnable to the title, so that runs on a later UI-thread turn, not
     * inside invalidate.
     */
    override fun invalidate() {
        super.invalidate()
        leftIconProvider?.let {
            leftButton.setImageResource(it.iconRes)
        }

        rightIconProvider?.let {
            rightButton.setImageResource(it.iconRes)
        }

        titleView.post(ActionRunnable(this))
    }
}
