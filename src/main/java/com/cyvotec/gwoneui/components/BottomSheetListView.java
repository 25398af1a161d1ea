/*
 * A ListView that takes every touch itself. While its content is scrolled away from the top, it
 * asks its parent not to intercept the gesture.
 */
package com.cyvotec.gwoneui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class BottomSheetListView extends ListView {
    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true intercepts all touch events, including those aimed at row views, so they
        // are delivered to this view's onTouchEvent.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // 목록에 적어도 한개 이상 item있음
        boolean scrollUp = false;
        boolean scrollDown = false;

        if (getChildCount() > 0)
        {
            // True when the first visible item is past position 0 or its top edge is offset, for
            // example top at -40px after a small scroll.
            scrollUp = getFirstVisiblePosition() != 0 || getChildAt(0).getTop() != 0;
            // scrollDown can only be true when scrollUp is, so the parent request below depends on
            // scrollUp alone.
            scrollDown = scrollUp && getLastVisiblePosition() == getChildCount();
        }
        if (scrollUp || scrollDown )
            getParent().requestDisallowInterceptTouchEvent(true);

        return super.onTouchEvent(event);
    }
}
