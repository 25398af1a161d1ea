package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import com.honorscredit.groupware.R;

import dialog.OptionDialog;

/**
 * Opens a preset folder for the option picked in the go-to dialog.
 */
class GotoOptionListener implements OptionDialog.OnOptionSelectedListener {
    final NAFileExplorerActivity activity;

    GotoOptionListener(NAFileExplorerActivity nAFileExplorerActivity) {
        this.activity = nAFileExplorerActivity;
    }

    @Override // dialog.OptionDialog.OnOptionSelectedListener
    public void onOptionSelected(OptionDialog optionDialog, int i, int i2) {
        // The pick is stored before any folder opens. A value with no matching branch is still
        // stored; it only skips the open.
        this.activity.gotoFolderMode = i2;
        // Options 9 and 5 both open the download folder.
        if (i2 == 9) {
            this.activity.openDirectory(NAFileExplorerActivity.downloadDir);
        } else if (i2 == 1) {
            this.activity.openDirectory(NAFileExplorerActivity.storageRoot);
        } else if (i2 == 2) {
            this.activity.openDirectory(NAFileExplorerActivity.bluetoothDir);
        } else if (i2 == 3) {
            this.activity.openDirectory(NAFileExplorerActivity.dcimDir);
        } else if (i2 == 4) {
            this.activity.openDirectory(NAFileExplorerActivity.musicDir);
        } else if (i2 == 5) {
            this.activity.openDirectory(NAFileExplorerActivity.downloadDir);
        } else if (i2 == 6) {
            this.activity.openDirectory(this.activity.projectHomeDir);
        }
        this.activity.updateBottomButtonHighlight(R.id.btn_bottom_goto_folder, false);
        this.activity.updateBottomButtonIcons();
    }
}
