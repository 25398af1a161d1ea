/*
 * Starts the backup when a dialog button is clicked: it shows the activity's status area, then
 * runs the activity's load task with an empty string argument.
 */
package com.cyvotec.framework.contacts;

import android.content.DialogInterface;
import android.view.View;

class BackupStartListener implements DialogInterface.OnClickListener
{
	final NAContactsBackupActivity baseActivity;

	BackupStartListener(final NAContactsBackupActivity argBase) {
		baseActivity = argBase;
	}

	@Override
	public void onClick(DialogInterface dialog,int item)
	{
		baseActivity.statusBody.setVisibility(View.VISIBLE);
		baseActivity.loadTask.execute("");
	}
}
