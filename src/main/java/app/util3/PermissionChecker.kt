/*
 * Checks and requests Android runtime permissions, and reads the Data Saver background
 * restriction. Below API 23 every permission check returns true at once, since permissions are
 * granted at install. From API 23 on, each permission is tested with ContextCompat. On the first
 * one missing, the whole group is requested and false is returned; the user's answer arrives later
 * through the result callback with the request code. hasAllPermissions only tests and never
 * prompts.
 */
package app.util3

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat

object PermissionChecker {

    private fun isRuntimePermissionRequired(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /**
     * From API 23 on, the activity must be non-null, because the !! throws otherwise; the same
     * holds for every check that takes a nullable activity.
     */
    fun checkLocationPermission(activity: Activity?): Boolean {
        if (!isRuntimePermissionRequired()) {
            return true
        }
        val requiredPermissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        for (permission in requiredPermissions) {
            if (ContextCompat.checkSelfPermission(activity!!, permission) != PackageManager.PERMISSION_GRANTED) {
                // The full array is requested even when only one entry is missing, and 9100
                // identifies this request in the result callback.
                ActivityCompat.requestPermissions(activity, requiredPermissions, 9100)
                return false
            }
        }
        return true
    }

    fun checkStoragePermission(activity: Activity?): Boolean {
        if (!isRuntimePermissionRequired()) {
            return true
        }
        val requiredPermissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        // Only write access is tested; when it is missing, read and write are requested together.
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, requiredPermissions, 9999)
            return false
        }
        return true
    }

    fun checkCampturePermission(activity: Activity?): Boolean {
        if (!isRuntimePermissionRequired()) {
            return true
        }
        val requiredPermissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        for (permission in requiredPermissions) {
            if (ContextCompat.checkSelfPermission(activity!!, permission) != PackageManager.PERMISSION_GRANTED) {
                // The camera, storage and call-phone requests all use 9999, so their results
                // arrive under the same code.
                ActivityCompat.requestPermissions(activity, requiredPermissions, 9999)
                return false
            }
        }

        return true
    }

    // checkCampturePermission under the name the activity calls it by
    fun checkCameraPermission(activity: Activity?) = checkCampturePermission(activity)

    /**
     * The activity is used only for the check. The request goes through the fragment, so the
     * result reaches the fragment's callback with code 9000.
     */
    fun requestAllPermissions(activity: Activity?, fragment: Fragment): Boolean {
        if (!isRuntimePermissionRequired()) {
            return true
        }
        val requiredPermissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.CAMERA
        )
        for (permission in requiredPermissions) {
            if (ContextCompat.checkSelfPermission(activity!!, permission) != PackageManager.PERMISSION_GRANTED) {
                val code = 9000
                fragment.requestPermissions(requiredPermissions, code)
                return false
            }
        }

        return true
    }

    /**
     * Tests the same five permissions as requestAllPermissions but never prompts; false means at
     * least one is still denied.
     */
    fun hasAllPermissions(activity: Activity): Boolean {
        if (!isRuntimePermissionRequired()) {
            return true
        }
        val requiredPermissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.CAMERA
        )
        for (permission in requiredPermissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }

        return true
    }

    @JvmStatic
    fun checkCallPhonePermission(activity: Activity?): Boolean {
        if (!isRuntimePermissionRequired()) {
            return true
        }
        val requiredPermissions = arrayOf(
            Manifest.permission.CALL_PHONE
        )

        for (permission in requiredPermissions) {
            if (ContextCompat.checkSelfPermission(activity!!, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, requiredPermissions, 9999)
                return false
            }
        }

        return true
    }

    /**
     * Returns false only when Data Saver restricts this app's background data (status ENABLED). It
     * returns true when the app is whitelisted, when Data Saver is disabled, and below API 24,
     * where the status does not exist.
     */
    fun checkBackgroundRestriction(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true
        }

        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any status value not listed also falls through to true.
        when (connectivityManager.restrictBackgroundStatus) {
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> {
                Log.d("PermissionsCheck", "ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED")
            }
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> {
                Log.d("PermissionsCheck", "ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED")
                return false
            }
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> {
                Log.d("PermissionsCheck", "ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED")
            }
        }
        return true
    }

}
