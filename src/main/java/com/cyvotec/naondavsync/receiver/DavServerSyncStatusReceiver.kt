/*
 * Tracks whether a CardDAV or CalDAV server sync is running by turning four broadcast actions into
 * two boolean flags in SyncPreferences. A START action sets its flag to true, and the matching END
 * action sets it back to false.
 */
package com.cyvotec.naondavsync.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.caldav.SyncPreferences

class DavServerSyncStatusReceiver : BroadcastReceiver() {

    private val tag = "DavServer..Receiver"

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or action, or any action other than the four below, leaves both flags
        // unchanged.
        val action = intent?.action
        val syncPreferences = SyncPreferences.getInstance(context)

        action?.let {
            when (it) {
                "com.cyvotec.naongw.broadcast.CARDDAV_START_SYNC" -> {
                    Log.d(tag, ">>>> CarddavStartSync")
                    syncPreferences.putBoolean("syncServerCarddavSyncStatus", true)
                }
                "com.cyvotec.naongw.broadcast.CARDDAV_END_SYNC" -> {
                    Log.d(tag, ">>>> CarddavEndSync")
                    syncPreferences.putBoolean("syncServerCarddavSyncStatus", false)
                }
                "com.cyvotec.naongw.broadcast.CALDAV_START_SYNC" -> {
                    Log.d(tag, ">>>> CaldavStartSync")
                    syncPreferences.putBoolean("syncServerCaldavSyncStatus", true)
                }
                "com.cyvotec.naongw.broadcast.CALDAV_END_SYNC" -> {
                    Log.d(tag, ">>>> CaldavEndSync")
                    syncPreferences.putBoolean("syncServerCaldavSyncStatus", false)
                }
            }
        }
    }
}
