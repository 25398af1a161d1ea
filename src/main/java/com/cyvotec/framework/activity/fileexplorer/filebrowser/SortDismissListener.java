/*
 * When the sort option dialog closes, this logs the dismissal and clears the highlight on the
 * activity's file-sort bottom button; the log tag names the activity rather than this class.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.util.Log;

import com.honorscredit.groupware.R;

import dialog.OptionDialog;

class SortDismissListener implements OptionDialog.OnOptionDismissListener {
    final NAFileExplorerActivity activity;

    SortDismissListener(NAFileExplorerActivity activity) {
        this.activity = activity;
    }

    @Override // dialog.OptionDialog.OnOptionDismissListener
    public void onDismiss() {
        Log.d("NAFileExplorerActivity", "setOnDismissListener !!");
        this.activity.updateBottomButtonHighlight(R.id.btn_bottom_file_sort, false);
    }
}
