/*
 * Handles a pick in the go-to-folder dialog. The chosen itemId is stored in the activity's
 * gotoFolderMode and mapped to one of the activity's directories, which is then opened. Afterwards
 * the go-to-folder button is unhighlighted and the bottom button icons are refreshed.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import com.honorscredit.groupware.R;

import dialog.OptionDialog;

class GotoOptionListener implements OptionDialog.OnOptionSelectedListener {
    final NAFileExplorerActivity activity;

    GotoOptionListener(NAFileExplorerActivity activity) {
        this.activity = activity;
    }

    @Override // dialog.OptionDialog.OnOptionSelectedListener
    public void onOptionSelected(OptionDialog source, int position, int itemId) {
        // The id is recorded before it is matched, so an id other than 1 to 6 or 9 still changes
        // gotoFolderMode while opening nothing.
        this.activity.gotoFolderMode = itemId;
        // Ids 9 and 5 both open downloadDir.
        if (itemId == 9) {
            this.activity.openDirectory(NAFileExplorerActivity.downloadDir);
        } else if (itemId == 1) {
            this.activity.openDirectory(NAFileExplorerActivity.storageRoot);
        } else if (itemId == 2) {
            this.activity.openDirectory(NAFileExplorerActivity.bluetoothDir);
        } else if (itemId == 3) {
            this.activity.openDirectory(NAFileExplorerActivity.dcimDir);
        } else if (itemId == 4) {
            this.activity.openDirectory(NAFileExplorerActivity.musicDir);
        } else if (itemId == 5) {
            this.activity.openDirectory(NAFileExplorerActivity.downloadDir);
        } else if (itemId == 6) {
            this.activity.openDirectory(this.activity.projectHomeDir);
        }
        this.activity.updateBottomButtonHighlight(R.id.btn_bottom_goto_folder, false);
        this.activity.updateBottomButtonIcons();
    }
}
