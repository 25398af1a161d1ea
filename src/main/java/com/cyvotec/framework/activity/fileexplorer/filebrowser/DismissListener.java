/*
 * When the option dialog closes, logs the event and clears the highlight on the bottom search-type
 * button of the file explorer the listener was built with.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.util.Log;

import com.honorscredit.groupware.R;

import dialog.OptionDialog;

class DismissListener implements OptionDialog.OnOptionDismissListener {
	final NAFileExplorerActivity activity;
	DismissListener(NAFileExplorerActivity activity) {this.activity = activity;}

	@Override
	public void onDismiss() {
        Log.d("NAFileExplorerActivity", "setOnDismissListener !!");
        activity.updateBottomButtonHighlight(R.id.btn_bottom_type_search, false);
    }
}
