/*
 * An ImageView that wraps each bitmap given to setImageBitmap in a FadeInRoundedDrawable before
 * showing it; other image setters are inherited unchanged.
 */
package com.cyvotec.framework.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import drawable.FadeInRoundedDrawable;

public class FadeInRoundedImageView extends ImageView {
	
	public FadeInRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FadeInRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// The wrapped drawable replaces the bitmap; the superclass setImageBitmap is never called.
		FadeInRoundedDrawable fade = new FadeInRoundedDrawable(bitmap);
		this.setImageDrawable(fade);
	}
}
