/*
 * Handles a dialog button click by dismissing the dialog and finishing the backup activity,
 * whichever button index was pressed.
 */
package com.cyvotec.framework.contacts;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener
{
	final NAContactsBackupActivity baseActivity;

	CloseDialogListener(final NAContactsBackupActivity argBase) {
		baseActivity = argBase;
	}

	@Override
	public void onClick(DialogInterface dialog,int item)
	{
		dialog.dismiss();
		baseActivity.finish();
	}
}
