/*
 * Reports whether the GPS provider is on and opens the system app-details screen, using the
 * Context or Activity the caller passes in.
 */
package app.util3

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings

object DeviceSettings {

    fun getGpsStatus(context: Context): Int {
        // -1 = unaware of GPS Status, 0 = GPS off, 1 = GPS on;
        val packageManager = context.packageManager
        packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
        // A device without GPS hardware gets -1, and LocationManager is never queried; otherwise
        // isProviderEnabled maps true to 1 and false to 0.
        return if (packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            val locationService: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val status = locationService.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (status) 1 else 0
        } else -1
    }

    fun openAppSettings(activity:Activity) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:com.example.groupware"))
        // With NEW_TASK and CLEAR_TASK together, the settings screen starts in a fresh task,
        // without animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
    }


}
