package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import com.honorscredit.groupware.R;

import dialog.OptionDialog;

/**
 * Handles a pick in the sort dialog. Each sort key i2 owns a pair of sortMode values (1-2, 3-4,
 * 5-6, 7-8), and picking the same key again switches between its two values.
 */
class SortOptionListener implements OptionDialog.OnOptionSelectedListener {
    final NAFileExplorerActivity activity;

    SortOptionListener(NAFileExplorerActivity nAFileExplorerActivity) {
        this.activity = nAFileExplorerActivity;
    }

    // Selecting the same sort key again toggles between its two directions
    @Override // dialog.OptionDialog.OnOptionSelectedListener
    public void onOptionSelected(OptionDialog optionDialog, int i, int i2) {
        // Key 1: if sortMode is outside 1..2 it starts at 1. Otherwise 1 becomes 2 and 2 becomes
        // 1.
        if (i2 == 1) {
            int currentMode = this.activity.sortMode;
            if (currentMode < 1 || currentMode > 2) {
                this.activity.sortMode = 1;
            } else {
                NAFileExplorerActivity nAFileExplorerActivity = this.activity;
                nAFileExplorerActivity.sortMode = nAFileExplorerActivity.sortMode % 2 != 0 ? 2 : 1;
            }
        } else if (i2 == 2) {
            int currentMode2 = this.activity.sortMode;
            if (currentMode2 < 3 || currentMode2 > 4) {
                this.activity.sortMode = 3;
            } else {
                NAFileExplorerActivity nAFileExplorerActivity2 = this.activity;
                // Same toggle written the other way round: even 4 goes back to 3, and odd 3 goes
                // to 4.
                nAFileExplorerActivity2.sortMode = nAFileExplorerActivity2.sortMode % 2 == 0 ? 3 : 4;
            }
        } else if (i2 == 3) {
            int currentMode3 = this.activity.sortMode;
            if (currentMode3 < 5 || currentMode3 > 6) {
                this.activity.sortMode = 5;
            } else {
                NAFileExplorerActivity nAFileExplorerActivity3 = this.activity;
                nAFileExplorerActivity3.sortMode = nAFileExplorerActivity3.sortMode % 2 != 0 ? 6 : 5;
            }
        } else if (i2 == 4) {
            int currentMode4 = this.activity.sortMode;
            if (currentMode4 < 7 || currentMode4 > 8) {
                this.activity.sortMode = 7;
            } else {
                NAFileExplorerActivity nAFileExplorerActivity4 = this.activity;
                nAFileExplorerActivity4.sortMode = nAFileExplorerActivity4.sortMode % 2 != 0 ? 8 : 7;
            }
        }
        // Any other i2 leaves sortMode as it was, but the list is still reloaded and the sort
        // button highlight is cleared.
        this.activity.reloadCurrentDir();
        this.activity.updateBottomButtonIcons();
        this.activity.updateBottomButtonHighlight(R.id.btn_bottom_file_sort, false);
    }
}
