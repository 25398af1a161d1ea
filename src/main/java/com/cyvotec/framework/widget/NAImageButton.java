/*
 * An ImageButton that sets its background color to 0 (transparent) whenever its pressed or
 * selected state changes, so no background drawable stays visible.
 */
package com.cyvotec.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class NAImageButton extends ImageButton {
	public NAImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NAImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		if (pressed) {
			setBackgroundColor(0);
		} else {
			// On release, setSelected is called again, which also clears the background.
			setSelected(isSelected());
		}
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected) {
			setBackgroundColor(0);
		} else {
			setBackgroundColor(0);
		}
	}
}
