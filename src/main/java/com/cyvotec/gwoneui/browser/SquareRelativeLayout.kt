/*
 * A RelativeLayout subclass that can only be inflated with attributes, and whose onMeasure defers
 * entirely to RelativeLayout, adding no sizing rule of its own.
 */
package com.cyvotec.gwoneui.browser

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class SquareRelativeLayout : RelativeLayout {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)  {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
