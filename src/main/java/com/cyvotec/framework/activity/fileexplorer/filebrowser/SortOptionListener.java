package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import com.honorscredit.groupware.R;

import dialog.OptionDialog;

/**
 * Handles a pick in the sort dialog. Each sort key itemId owns a pair of sortMode values (1-2, 3-4,
 * 5-6, 7-8), and picking the same key again switches between its two values.
 */
class SortOptionListener implements OptionDialog.OnOptionSelectedListener {
    final NAFileExplorerActivity activity;

    SortOptionListener(NAFileExplorerActivity activity) {
        this.activity = activity;
    }

    // Selecting the same sort key again toggles between its two directions
    @Override // dialog.OptionDialog.OnOptionSelectedListener
    public void onOptionSelected(OptionDialog source, int position, int itemId) {
        // Key 1: if sortMode is outside 1..2 it starts at 1. Otherwise 1 becomes 2 and 2 becomes
        // 1.
        if (itemId == 1) {
            int currentMode = this.activity.sortMode;
            if (currentMode < 1 || currentMode > 2) {
                this.activity.sortMode = 1;
            } else {
                this.activity.sortMode = this.activity.sortMode % 2 != 0 ? 2 : 1;
            }
        } else if (itemId == 2) {
            int currentMode = this.activity.sortMode;
            if (currentMode < 3 || currentMode > 4) {
                this.activity.sortMode = 3;
            } else {
                // Same toggle written the other way round: even 4 goes back to 3, and odd 3 goes
                // to 4.
                this.activity.sortMode = this.activity.sortMode % 2 == 0 ? 3 : 4;
            }
        } else if (itemId == 3) {
            int currentMode = this.activity.sortMode;
            if (currentMode < 5 || currentMode > 6) {
                this.activity.sortMode = 5;
            } else {
                this.activity.sortMode = this.activity.sortMode % 2 != 0 ? 6 : 5;
            }
        } else if (itemId == 4) {
            int currentMode = this.activity.sortMode;
            if (currentMode < 7 || currentMode > 8) {
                this.activity.sortMode = 7;
            } else {
                this.activity.sortMode = this.activity.sortMode % 2 != 0 ? 8 : 7;
            }
        }
        // Any other itemId leaves sortMode as it was, but the list is still reloaded and the sort
        // button highlight is cleared.
        this.activity.reloadCurrentDir();
        this.activity.updateBottomButtonIcons();
        this.activity.updateBottomButtonHighlight(R.id.btn_bottom_file_sort, false);
    }
}
