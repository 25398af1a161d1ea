/*
 * When the go-to-folder option dialog closes, this logs the dismissal and clears the highlight on
 * the activity's go-to-folder bottom button, so the button no longer looks active.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.util.Log;

import com.honorscredit.groupware.R;

import dialog.OptionDialog;

class GotoDismissListener implements OptionDialog.OnOptionDismissListener {
    final NAFileExplorerActivity activity;

    GotoDismissListener(NAFileExplorerActivity activity) {
        this.activity = activity;
    }

    @Override // dialog.OptionDialog.OnOptionDismissListener
    public void onDismiss() {
        Log.d("NAFileExplorerActivity", "setOnDismissListener !!");
        this.activity.updateBottomButtonHighlight(R.id.btn_bottom_goto_folder, false);
    }
}
