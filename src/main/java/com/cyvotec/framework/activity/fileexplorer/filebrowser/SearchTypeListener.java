/*
 * Applies the file type picked in the option dialog. It stores the pick as the activity's filter
 * mode and reloads the current folder, then clears the search-type button highlight and refreshes
 * the bottom icons.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import com.honorscredit.groupware.R;

import dialog.OptionDialog;

class SearchTypeListener implements OptionDialog.OnOptionSelectedListener {
	final NAFileExplorerActivity activity;
	SearchTypeListener(NAFileExplorerActivity activity) {this.activity = activity;}

	@Override
	public void onOptionSelected(OptionDialog source, int position, int which) {
		activity.typeFilterMode = which;
		activity.reloadCurrentDir();

		activity.updateBottomButtonHighlight(R.id.btn_bottom_type_search, false);
	
		activity.updateBottomButtonIcons();
	}
}
