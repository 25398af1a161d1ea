/*
 * Hosts the contact sync adapter as a bound service: onCreate builds one SyncAdapter, passing 1
 * where the calendar service passes 0, and keeps it in a static field. onBind returns that
 * adapter's binder, so onCreate must run before binding.
 */
package com.cyvotec.gwoneui.naondavsync.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.calendar.sync.SyncAdapter;

public class ContactSyncAdapterService extends Service {

	private static SyncAdapter syncAdapter = null;
	private static final Object lock = new Object();

	@Override
	public IBinder onBind(Intent intent) {
		IBinder iBinder = syncAdapter.getSyncAdapterBinder();
		return iBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("ContactSyncService", "Contact Service created");
		synchronized (lock) {
			if (syncAdapter == null)
				syncAdapter = new SyncAdapter(getApplicationContext(), true, 1);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("ContactSyncService", "Contact Service destroyed");
	}

}
