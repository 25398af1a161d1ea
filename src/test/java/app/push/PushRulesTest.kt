/*
 * Checks the rules the push service applies to incoming data messages, using Robolectric's
 * notification manager and main looper. Each test sends messages through `Pushes.receive` and then
 * reads the notifications that are shown, the badge broadcasts, or the `NAProperties` values.
 * `setUp` clears the helper singleton so it picks up this test's application. It also marks the
 * process as in the background and sets today's holiday date, so each message is handled at once.
 * The last test instead runs a sync against the DAV test server with a wrong password and checks
 * the error notification.
 */
package app.push

import android.accounts.Account
import android.app.NotificationManager
import android.content.SyncResult
import android.os.Bundle
import android.provider.ContactsContract
import app.calendar.sync.DavTestServer
import app.calendar.sync.SyncAdapter
import com.honorscredit.groupware.R
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import app.badge.BadgeCounter
import com.cyvotec.gwoneui.datastore.NAProperties
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar

/** The rules the push jobs rest on (quiet hours, trimming, silent messages) and the sync-error notification. */
@RunWith(RobolectricTestRunner::class)
class PushRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so the manager is looked up from the current
     * application on every access.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() {
        Pushes.reset()
        // Lists the process as cached, so the service sees the app as not in the foreground.
        Pushes.inBackground(true)
        // The holiday list was fetched today already: the message is handled at once.
        NAProperties.holidayDate = PushScheduler.getTodayDate()
    }

    /**
     * Formats the current time plus the offset as a four-digit 24-hour string. For example, at
     * 23:30 an offset of 120 gives "0130", so a window from hhmm(0) to hhmm(120) can cross
     * midnight.
     */
    private fun hhmm(minutesFromNow: Int): String =
        SimpleDateFormat("HHmm").format(Calendar.getInstance().apply { add(Calendar.MINUTE, minutesFromNow) }.time)

    @Test
    fun quietTimeFollowsTheWindowAcrossMidnightAndTheBlockedWeekdays() {
        NAProperties.doNotDisturbMode = true
        // The window runs from now to two hours ahead, so the current moment falls inside it.
        NAProperties.startDate = hhmm(0)
        NAProperties.endDate = hhmm(120)
        assertTrue(PushScheduler.isQuietTime())
        // With the start moved to one hour ahead and the end still at two hours, now lies before
        // the window.
        NAProperties.startDate = hhmm(60)
        assertFalse(PushScheduler.isQuietTime())
        // Today's bit (Sunday 1 ... Saturday 64) makes the whole day quiet.
        NAProperties.weekDaySettingData = 1 shl (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1)
        assertTrue(PushScheduler.isQuietTime())
        // With the mode off, no time is quiet, even though today's weekday bit is still set.
        NAProperties.doNotDisturbMode = false
        assertFalse(PushScheduler.isQuietTime())
    }

    @Test
    fun eleventhMailDropsTheOldestOfItsGroup() {
        // Eleven mails of the same type, one more than the test expects to be kept.
        val ids = (1..11).map { "mail-$it" }
        for (id in ids) {
            Pushes.receive(id, Pushes.message("EML", "/moblmain/moeml/emlView?id=$id"))
            // Advancing the looper and sleeping gives each mail a later posting time than the one
            // before, so the first mail is the oldest.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(5)
        }
        val shown = manager.activeNotifications.map { it.id }.toSet()
        // Notifications are looked up by the message id's hashCode: the first mail is gone, and
        // the other ten remain.
        assertFalse(shown.contains(ids[0].hashCode()))
        assertTrue(ids.drop(1).all { shown.contains(it.hashCode()) })
        // The test also expects a notification with id 10000 to be shown.
        assertTrue(shown.contains(10000))
    }

    @Test
    fun mailFromAMonthAgoIsTheOldestToDrop() {
        val ids = (1..11).map { "old-mail-$it" }
        for (id in ids) {
            Pushes.receive(id, Pushes.message("EML", "/moblmain/moeml/emlView?id=$id"))
            // Reposts the first mail with its `when` moved back 30 days (2,592,000,000 ms). The
            // `30L` keeps the product a Long, because it exceeds Int.MAX_VALUE.
            if (id == ids[0]) manager.notify(id.hashCode(), shadowOf(manager).getNotification(id.hashCode()).apply { `when` -= 30L * 24 * 60 * 60 * 1000 })
        }
        val shown = manager.activeNotifications.map { it.id }.toSet()
        assertFalse(shown.contains(ids[0].hashCode()))
        assertTrue(ids.drop(1).all { shown.contains(it.hashCode()) })
    }

    @Test
    fun silentMessageSetsTheBadgeWithoutANotification() {
        // A home screen that shows badges listens for the update.
        val home = ResolveInfo().apply { resolvePackageName = "com.example.home"; activityInfo = ActivityInfo().apply { packageName = "com.example.home"; name = "BadgeReceiver" } }
        // Registers the fake home package as a receiver of the badge-count broadcast, so the
        // broadcast has a package to go to.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"), home)
        // Builds a notice with badge 5 and turns `silentmsg_yn` to "Y".
        Pushes.receive("m-silent", Pushes.message("NOT", "/moblmain/monot/notView?id=7", badge = 5).put("silentmsg_yn", "Y"))
        assertEquals(5, BadgeCounter.currentCount)
        // The last broadcast sent to the home package must carry `badge_count` 5, and no
        // notification may be posted.
        assertEquals(5, shadowOf(app).broadcastIntents.last { it.`package` == "com.example.home" }.getIntExtra("badge_count", 0))
        assertEquals(0, manager.activeNotifications.size)
    }

    @Test
    fun messageWithoutTitleIsTitledWithTheAppName() {
        val data = Pushes.message("NOT", "/moblmain/monot/notView?id=8")
        // Blanks the title inside the nested notification object before the message is sent.
        data.getJSONObject("notification").put("title", "")
        Pushes.receive("m-untitled", data)
        val notification = shadowOf(manager).getNotification("m-untitled".hashCode())
        // The title must fall back to the `app_name` string.
        assertEquals(app.getString(com.cyvotec.naonpasslib.R.string.app_name), shadowOf(notification).contentTitle)
    }

    @Test
    fun refusedDavPasswordInTheBackgroundNotifiesTheSyncError() {
        DavTestServer.reset()
        // The wrong password makes the DAV test server refuse the account.
        val account: Account = DavTestServer.addAccount(app, password = "wrong")
        Pushes.inBackground(true)
        // Runs one sync directly, with a fresh `SyncResult` and an empty `Bundle`.
        SyncAdapter(app, true, 1).onPerformSync(account, Bundle(), ContactsContract.AUTHORITY, null, SyncResult())
        // The sync error is expected under notification id 3000.
        val notification = shadowOf(manager).getNotification(3000)
        assertEquals(app.getString(R.string.davserver_sync_error_title), shadowOf(notification).contentTitle)
    }
}
