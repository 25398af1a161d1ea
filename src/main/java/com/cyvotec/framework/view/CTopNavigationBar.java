/*
 * A compound view that inflates the shared top navigation bar layout into itself and looks up its
 * left button, right button and title views.
 */
package com.cyvotec.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.honorscredit.groupware.R;

public class CTopNavigationBar extends LinearLayout {
	
	public CTopNavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = 
			(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true attaches the inflated children to this view, which is why findViewById on
		// this view can reach them.
		inflater.inflate(R.layout.include_top_navigation_bar, this, true);
		ImageView topLeftBtn= (ImageView)findViewById(R.id.btn_top_left);
		ImageView topRightBtn = (ImageView)findViewById(R.id.btn_top_right);
		TextView title = (TextView)findViewById(R.id.txt_title);
	}
}
