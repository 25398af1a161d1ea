package com.cyvotec.framework.contacts;

/**
 * Adapts ContactManager.ContactCallback to the activity's BackupResultHandler, which is held in target.
 */
class BackupCallbackAdapter implements ContactManager.ContactCallback {

	final NAContactsBackupActivity.BackupResultHandler target;

	BackupCallbackAdapter(final NAContactsBackupActivity.BackupResultHandler argTarget) {

		target = argTarget;
	}

	@Override
	public void onProgress(int index, int value) {
		target.onProgress(index, value);
	}
}
