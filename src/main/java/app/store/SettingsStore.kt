package app.store

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Context
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.ContactsContract
import com.honorscredit.groupware.R

/**
 * The DAV sync options of the sync settings screen, kept in the app's preferences, and their
 * hand-over to the DAV account: setupSync turns the account's contact and calendar sync on and
 * copies the options into the account's user data (adr_wifi, cal_wifi, beforeSyncDay) that the
 * sync adapter reads on its next run. A sync time is in minutes; -1 is manual only and
 * WIFI_ONLY syncs hourly over Wi-Fi only (R.array.davserver_sync_time).
 */
object SettingsStore {
    private const val NAME = "davserver_sync_settings"
    const val MANUAL = -1
    const val WIFI_ONLY = 0
    private const val WIFI_ONLY_INTERVAL_MINUTES = 60L

    /** The scheme of the DAV server, set by the DAV settings screen from the SSL setting. */
    @JvmStatic
    var protocol: String = "http"

    private fun prefs(context: Context) = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun getAccount(context: Context): Account? {
        val accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.davserver_account_type))
        return accounts.firstOrNull()
    }

    /** The contact sync time. */
    @JvmStatic
    fun getPeriodSyncTime(context: Context): String? = prefs(context).getInt("contactSyncTime", 60).toString()

    /** The calendar sync time. */
    @JvmStatic
    fun getPeriodSyncTimeSecond(context: Context): String? = prefs(context).getInt("calendarSyncTime", 60).toString()

    @JvmStatic
    fun setPeriodSyncTime(context: Context, minutes: Int) {
        prefs(context).edit().putInt("contactSyncTime", minutes).commit()
        setupSync(context)
    }

    @JvmStatic
    fun setNormalSyncTime(context: Context, minutes: Int) {
        prefs(context).edit().putInt("calendarSyncTime", minutes).commit()
        setupSync(context)
    }

    /** How many days back the calendar sync reaches. */
    @JvmStatic
    fun getNormalPastDays(context: Context): Int = prefs(context).getInt("pastDays", 90)

    @JvmStatic
    fun saveSyncPosition(context: Context, pastDays: Int) {
        prefs(context).edit().putInt("pastDays", pastDays).commit()
        setupSync(context)
    }

    @JvmStatic
    fun isBackgroundSyncEnabled(context: Context): Boolean = prefs(context).getBoolean("backgroundSync", true)

    @JvmStatic
    fun setBackgroundSyncEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("backgroundSync", enabled).commit()
        setupSync(context)
    }

    /** Whether the contact sync (which "sync now" starts) may use Wi-Fi only. */
    @JvmStatic
    fun isWifiOnlySync(context: Context): Boolean = getPeriodSyncTime(context)!!.toInt() == WIFI_ONLY

    @JvmStatic
    fun setupSync(context: Context) {
        val account = getAccount(context) ?: return
        val accountManager = AccountManager.get(context)
        val contactTime = getPeriodSyncTime(context)!!.toInt()
        val calendarTime = getPeriodSyncTimeSecond(context)!!.toInt()
        accountManager.setUserData(account, "adr_wifi", if (contactTime == WIFI_ONLY) "1" else "0")
        accountManager.setUserData(account, "cal_wifi", if (calendarTime == WIFI_ONLY) "1" else "0")
        accountManager.setUserData(account, "beforeSyncDay", getNormalPastDays(context).toString())
        setupAuthority(context, account, ContactsContract.AUTHORITY, contactTime)
        setupAuthority(context, account, CalendarContract.AUTHORITY, calendarTime)
    }

    private fun setupAuthority(context: Context, account: Account, authority: String, minutes: Int) {
        val automatic = isBackgroundSyncEnabled(context) && minutes != MANUAL
        ContentResolver.setIsSyncable(account, authority, 1)
        ContentResolver.setSyncAutomatically(account, authority, automatic)
        if (automatic) {
            val interval = if (minutes == WIFI_ONLY) WIFI_ONLY_INTERVAL_MINUTES else minutes.toLong()
            ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, interval * 60)
        } else {
            ContentResolver.removePeriodicSync(account, authority, Bundle.EMPTY)
        }
    }
}
