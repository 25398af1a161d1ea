/*
 * Closes the backup activity when its dialog is cancelled, dismissing the dialog first and then
 * finishing the activity.
 */
package com.cyvotec.framework.contacts;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnCancelListener
{

	final NAContactsBackupActivity baseActivity;

	CancelDialogListener(final NAContactsBackupActivity argBase) {
		baseActivity = argBase;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		dialog.dismiss();
		baseActivity.finish();
	}

}
