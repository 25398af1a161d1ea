/*
 * Hosts the calendar sync adapter as a bound service: onCreate builds a single SyncAdapter kept in
 * a static field, and onBind returns that adapter's binder, so onCreate must run before a bind is
 * served.
 */
package com.cyvotec.gwoneui.naondavsync.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.calendar.sync.SyncAdapter;

public class CalendarSyncAdapterService extends Service {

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
		Log.i("SyncService", "Calendar Service created");
		// The lock makes the null check and the creation one atomic step.
		synchronized (lock) {
			if (syncAdapter == null)
				syncAdapter = new SyncAdapter(getApplicationContext(), true, 0);
			return;
		}
	}
	 
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("SyncService", "Calendar Service destroyed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks Android to recreate the service after its process is killed.
		return START_STICKY;
	}

}
