/*
 * A combo button built from the na_combo_button layout that copies the android background, text,
 * textSize and textColor attributes. Each is taken as a resource reference if possible, otherwise
 * as a literal. Unlike NAButton, the background goes on this view itself, and nothing is caught,
 * so a bad color string or null attrs throws out of the constructor.
 */
package com.cyvotec.framework.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.honorscredit.groupware.R;

import util.TextSizeParser;

public class NAComboButton extends RelativeLayout {
	TextView label;
	
	public NAComboButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = 
			(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.na_combo_button, this, true);
		
		label = (TextView) findViewById(R.id.textView);

		// The call returns the -1 default when the attribute is missing or not a reference. In
		// that case getAttributeValue gives the literal, or null when absent.
		int res = attrs.getAttributeResourceValue(
				"http://schemas.android.com/apk/res/android", "background", -1);
		
		if (res != -1) {
			this.setBackgroundResource(res);
		} else {
			String text = attrs.getAttributeValue(
					"http://schemas.android.com/apk/res/android", "background");
			if (text != null) {
				// Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; for example,
				// "#FF0000" gives opaque red.
				int colorValue = Color.parseColor(text);
				this.setBackgroundColor(colorValue);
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
			// Dimension resources are resolved to pixels, so the unit is PX.
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		} else {
			String text = attrs.getAttributeValue(
					"http://schemas.android.com/apk/res/android", "textSize");
			if (text != null) {
				float textSize = TextSizeParser.parseTextSize(text, context.getResources().getDisplayMetrics());
				// A literal size goes through the one-argument setter, which uses sp.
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
	}
}
