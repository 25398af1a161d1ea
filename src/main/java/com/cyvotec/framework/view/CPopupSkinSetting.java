/*
 * An activity that shows fourteen skin color swatches, each painted with AppInitializer's color
 * for its index, and lets the user pick one. The starting choice comes from the launching intent's
 * "skincolorindex" extra. Tapping a swatch stores its index and highlights it through
 * selectSkinColor. Save returns that index as "selectedIndex" with RESULT_OK, and close finishes
 * without setting a result.
 */
package com.cyvotec.framework.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.honorscredit.groupware.R;
import com.cyvotec.framework.widget.NAButton;

import startup.AppInitializer;

public class CPopupSkinSetting extends Activity implements View.OnClickListener  {
	
	/**
	 * Tappable containers, index-aligned with skinColorIds; position i is the skin color index
	 * that is looked up and returned on save.
	 */
	static final int[] skinColorSelectIds = {
		R.id.ll_skin_color_select_00,
		R.id.ll_skin_color_select_01,
		R.id.ll_skin_color_select_02,
		R.id.ll_skin_color_select_03,
		R.id.ll_skin_color_select_04,
		R.id.ll_skin_color_select_05,
		R.id.ll_skin_color_select_06,
		R.id.ll_skin_color_select_07,
		R.id.ll_skin_color_select_08,
		R.id.ll_skin_color_select_09,
		R.id.ll_skin_color_select_10,
		R.id.ll_skin_color_select_11,
		R.id.ll_skin_color_select_12,
		R.id.ll_skin_color_select_13
	};
	
	/**
	 * Inner swatches painted with skin color i; onCreate indexes both arrays with the same i, so
	 * their lengths must match.
	 */
	static final int[] skinColorIds = {
		R.id.ll_skin_color_00,
		R.id.ll_skin_color_01,
		R.id.ll_skin_color_02,
		R.id.ll_skin_color_03,
		R.id.ll_skin_color_04,
		R.id.ll_skin_color_05,
		R.id.ll_skin_color_06,
		R.id.ll_skin_color_07,
		R.id.ll_skin_color_08,
		R.id.ll_skin_color_09,
		R.id.ll_skin_color_10,
		R.id.ll_skin_color_11,
		R.id.ll_skin_color_12,
		R.id.ll_skin_color_13
	};
	
	int selectedIndex = 0;
	NAButton closeButton;
	NAButton saveButton;
	
	/**
	 * Highlights the container at index and clears every other one (0 is transparent). For the
	 * chosen one it also makes the skin color the save button's resting color. An index outside
	 * 0..13 highlights nothing and leaves the buttons uncolored.
	 */
	public void selectSkinColor(int index) {
		for (int i = 0; i < skinColorSelectIds.length; i++) {
			LinearLayout item = (LinearLayout)findViewById(skinColorSelectIds[i]);
			
			if (i == index) {
				int skinColor = AppInitializer.getInstance().getSkinColor(i);
				int selectedColor = getResources().getColor(
						R.color.skin_btn_unselect_color);
				saveButton.setSelectedColor(selectedColor);
				saveButton.setUnselectedColor(skinColor);

				selectedColor = getResources().getColor(
						R.color.skin_btn_unselect_color);
				int unselectedColor = getResources().getColor(
						R.color.popup_skin_unselect_color_cancel);
				closeButton.setSelectedColor(selectedColor);
				closeButton.setUnselectedColor(unselectedColor);
				
				// NAButton repaints only in setSelected and setPressed, so these calls make the
				// new resting colors show at once.
				closeButton.setSelected(false);
				saveButton.setSelected(false);

				item.setBackgroundColor(getResources().getColor(R.color.popup_skin_select_color));
			} else {
				item.setBackgroundColor(0);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_close) {
			 // No setResult call, so the caller receives the activity's default cancelled result.
			 finish();
		} else if (v.getId() == R.id.btn_save) {
			// 사용자가 선택한 색상을 전달하고 종료한다.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("selectedIndex", selectedIndex);
			setResult(RESULT_OK, returnIntent);
			
			finish();
		} else {
			// Any other click is matched by id against the swatch containers; for example, tapping
			// the container at index 3 sets selectedIndex to 3.
			for (int i = 0; i < skinColorSelectIds.length; i++) {
				if (v.getId() == skinColorSelectIds[i]) {
					selectedIndex = i;
					selectSkinColor(i);
					return;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.popup_skin_setting);
		
		// With no extra, the first swatch is preselected.
		selectedIndex = getIntent().getIntExtra("skincolorindex", 0);

		for (int i = 0; i < skinColorSelectIds.length; i++) {
			LinearLayout item = (LinearLayout)findViewById(skinColorSelectIds[i]);
			LinearLayout colorBtn = (LinearLayout)findViewById(skinColorIds[i]);
			item.setTag(Integer.valueOf(i));
			item.setOnClickListener(this);
			item.setBackgroundColor(0);
			
			colorBtn.setBackgroundColor(AppInitializer.getInstance().getSkinColor(i));
		}
		
		// Both buttons must be found before the call below, because selectSkinColor recolors them.
		closeButton = (NAButton)findViewById(R.id.btn_close);
		saveButton = (NAButton)findViewById(R.id.btn_save);
		closeButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		
		selectSkinColor(selectedIndex);
	}
}
