/*
 * A compound button built from the na_button layout, with a label over two background layers. The
 * image layer takes android:background, and the color layer shows selectedColor or unselectedColor
 * depending on pressed and selected state. Callers set both colors and then call setSelected to
 * repaint.
 */
package com.cyvotec.framework.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.honorscredit.groupware.R;

import util.TextSizeParser;

public class NAButton extends LinearLayout {
	LinearLayout imageBack;
	LinearLayout colorBack;
	TextView label;
	/**
	 * Both colors are 0 (transparent) until set. The setters only store the value, and the next
	 * setSelected or setPressed shows it.
	 */
	int selectedColor;
	int unselectedColor;
	
	@SuppressLint("Recycle")
	public NAButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = 
			(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.na_button, this, true);
		colorBack = (LinearLayout)findViewById(R.id.skin_color_back);
		imageBack = (LinearLayout)findViewById(R.id.skin_image_back);
		// The label id comes from a library's R class rather than the app's.
		label = (TextView)findViewById(com.cyvotec.naonpasslib.R.id.text);
		
		// Each attribute is first read as a resource reference, where -1 means absent or literal,
		// and the literal value is the fallback. An exception such as an unparsable color string
		// is printed, and the attributes after it are then skipped.
		try {
			int res = attrs.getAttributeResourceValue(
					"http://schemas.android.com/apk/res/android", "background", -1);
			
			if (res != -1) {
				// The background goes on the inner image layer, not on this view.
				imageBack.setBackgroundResource(res);
			} else {
				String backgroundColor = attrs.getAttributeValue(
						"http://schemas.android.com/apk/res/android", "background");
				if(backgroundColor != null) {
					int colorValue = Color.parseColor(backgroundColor);
					imageBack.setBackgroundColor(colorValue);
				}
			}
			
			res = attrs.getAttributeResourceValue(
					"http://schemas.android.com/apk/res/android", "text", -1);
			if (res != -1) {
				label.setText(context.getString(res));
			} else {
				String text = attrs.getAttributeValue(
						"http://schemas.android.com/apk/res/android", "text");
				if (text != null) {
					label.setText(text);
				}
			}
			
			res = attrs.getAttributeResourceValue(
					"http://schemas.android.com/apk/res/android", "textSize", -1);
			if (res != -1) {
				float textSize = context.getResources().getDimension(res);
				// A dimension resource is already resolved to pixels, hence the PX unit.
				label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			} else {
				String text = attrs.getAttributeValue(
						"http://schemas.android.com/apk/res/android", "textSize");
				if (text != null) {
					float textSize = TextSizeParser.parseTextSize(text, context.getResources().getDisplayMetrics());
					// The one-argument setTextSize treats the parsed value as sp.
					label.setTextSize(textSize);
				}
			}
			
			res = attrs.getAttributeResourceValue(
					"http://schemas.android.com/apk/res/android", "textColor", -1);
			if (res != -1) {
				int textColor = context.getResources().getColor(res);
				label.setTextColor(textColor);
			} else {
				String textColor = attrs.getAttributeValue(
						"http://schemas.android.com/apk/res/android", "textColor");
				if (textColor != null) {
					int colorValue = Color.parseColor(textColor);
					label.setTextColor(colorValue);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public NAButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setSelectedColor(int sc) {
		this.selectedColor = sc;
	}
	
	public void setTextSizeWithUnit(int unit, float textSize) {
		label.setTextSize(unit, textSize);
	}
	
	public void setUnselectedColor(int sc) {
		this.unselectedColor = sc;
	}
	
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		int color = selectedColor;
		if (pressed) {
			// While pressed, the color layer always shows selectedColor; on release, setSelected
			// restores the color that matches the current selection.
			colorBack.setBackgroundColor(color);
		} else {
			setSelected(isSelected());
		}
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected) {
			colorBack.setBackgroundColor(selectedColor);
		} else {
			colorBack.setBackgroundColor(unselectedColor);
		}
	}
	
}
