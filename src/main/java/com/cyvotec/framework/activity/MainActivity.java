/*
 * Shows a screen with two test buttons, and each one opens a picker for a result under request
 * code 1000. One opens the image grid picker in image mode. The other opens the file explorer
 * rooted at a folder on external storage. Both pass the Korean language code and a selection limit
 * of 10.
 */
package com.cyvotec.framework.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.honorscredit.groupware.R;
import com.cyvotec.framework.activity.fileexplorer.filebrowser.NAFileExplorerActivity;
import com.cyvotec.framework.activity.imageloader.NAGridImageLoaderActivity;

public class MainActivity extends NABaseActivity
		implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 레이아웃 설정
		int viewId = R.layout.framework_main_activity;
		setContentView(viewId);

		// Image file select test
		findViewById(R.id.btn_test1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, NAGridImageLoaderActivity.class);
				intent.putExtra("fileMode", "image");
				intent.putExtra("maxSelectCount", 10);
				intent.putExtra("langCode", "ko");
				// Both buttons use request code 1000, so a result handler cannot tell the two
				// pickers apart by code alone.
				startActivityForResult(intent, 1000);
			}
		});

		// File select test
		findViewById(R.id.btn_test2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, NAFileExplorerActivity.class);
                intent.putExtra("langCode", "ko");
				intent.putExtra("maxSelectCount", 10); // 최대 선택 개수 지정
				// The project folder is built by appending /NaonGW to the absolute external
				// storage path.
				intent.putExtra("projectHomeDir", Environment.getExternalStorageDirectory().getAbsoluteFile() + "/NaonGW");
				startActivityForResult(intent, 1000);
			}
		});
	}
}
