package com.cyvotec.framework.contacts;

/**
 * Adapts BackupTask.ResultListener to the activity's BackupResultHandler, which is held in target.
 */
class BackupCallbackAdapter implements BackupTask.ResultListener {

	final NAContactsBackupActivity.BackupResultHandler target;

	BackupCallbackAdapter(final NAContactsBackupActivity.BackupResultHandler argTarget) {

		target = argTarget;
	}
}
