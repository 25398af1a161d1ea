/*
 * Runs the push paths end to end, with PushEndpoints installed on a GwStandIn server. The paths
 * are device registration at login, messages delivered through the Pushes helper, notifications
 * posted to the NotificationManager, and taps handed back to the running activity. setUp starts
 * the server and then calls Pushes.reset. Every test logs in before any push is sent. Results are
 * read in three places: the shadow NotificationManager by notification id, the push endpoints'
 * device table, or the url argument of the NAWebBrowserView fragment. idle moves the main looper's
 * clock forward so delayed work can run between checks.
 */
package app.push

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import app.login.MainViewManager
import app.webview2.WebBrowserFragment
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.main.NAMainViewController
import com.cyvotec.gwoneui.push.BackgroundService
import com.honorscredit.groupware.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.shadows.ShadowAlertDialog
import stubs.firebase.FirebaseTokenStandIn
import stubs.gw.GwStandIn
import stubs.gw.PushDevice
import stubs.gw.PushEndpoints
import support.awaitMain
import support.launchApp
import support.logIn
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** The push jobs as the program joins them: login, the messaging service, the notification tap. */
@RunWith(RobolectricTestRunner::class)
class PushFlowTest {
    /**
     * The Robolectric application, used for system services and string resources.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test object for each test, so every test gets empty device and module
     * tables. The object is installed into the server in setUp.
     */
    private val push = PushEndpoints()
    private lateinit var server: GwStandIn
    /**
     * A getter, so each read fetches the NotificationManager service at that moment.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() {
        // install comes before start, and Pushes.reset runs after the server is up for each test.
        server = GwStandIn().install(push).start().routeThisJvm()
        Pushes.reset()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Returns the launched controller, which tap needs as the activity that receives the
     * notification's intent.
     */
    private fun loggedIn(): NAMainViewController = launchApp(server).also { logIn() }

    /** The notification's tap, as the system hands its intent to the running (singleTask) activity. */
    private fun tap(activity: NAMainViewController, notification: android.app.Notification) =
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, shadowOf(notification.contentIntent).savedIntent)

    /**
     * Null until the browser fragment exists or while it has no url argument, which is why tests
     * poll it.
     */
    private fun browserUrl() = MainViewManager.findView<WebBrowserFragment>("NAWebBrowserView")?.arguments?.getString("url")

    /**
     * idleFor advances the main looper's clock by ms and runs tasks posted with delays up to that
     * time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun loginRegistersThisDeviceAndUnregistersThePreviousUser() {
        val token = FirebaseTokenStandIn.token
        // A device registered for the earlier user under this phone's token. After login it must
        // be gone, and the current user's device must be present.
        push.devices["E2002/$token"] = PushDevice("E2002", token)
        launchApp(server)
        // Lee used the app on this phone before.
        NAProperties.prevLoginDomain = ConstDefine.getDomain()
        NAProperties.prevLoginEmpId = "E2002"
        logIn()
        awaitMain { push.device("E1001", token) != null && push.device("E2002", token) == null }
        assertTrue(NAProperties.isRegisteredFcmToken)
    }

    @Test
    fun mailInTheBackgroundIsANotificationWhoseTapOpensTheMail() {
        val controller = loggedIn()
        // The app is marked as in the background before the mails arrive, and the test expects
        // notifications from them.
        Pushes.inBackground(true)
        Pushes.receive("m-1", Pushes.message("EML", "/moblmain/moeml/emlView?id=1"))
        Pushes.receive("m-2", Pushes.message("EML", "/moblmain/moeml/emlView?id=2", title = "Second mail"))
        // Each notification is posted under its message id's hashCode, so the second mail is found
        // by "m-2".hashCode().
        awaitMain { shadowOf(manager).getNotification("m-2".hashCode()) != null }
        val notification = shadowOf(manager).getNotification("m-2".hashCode())
        assertEquals("Second mail", shadowOf(notification).contentTitle)
        // The mail joins the email group, and id 10000 must also be posted; the test only checks
        // that it exists.
        assertEquals("com.honorscredit.groupware.KEY_EMAIL", notification.group)
        assertNotNull(shadowOf(manager).getNotification(10000))

        // The app is back in the foreground before the tap, as when the user opens it from the
        // notification.
        Pushes.inBackground(false)
        tap(controller, notification)
        // idle(300) inside the condition moves the clock on each poll. The expected URL is the
        // mobile domain, then /ekp, then the path from the second message.
        awaitMain { idle(300); browserUrl() != null }
        assertEquals(ConstDefine.mobileDomain + "/ekp/moblmain/moeml/emlView?id=2", browserUrl())
    }

    @Test
    fun noteSummaryTapOpensTheNoteList() {
        val controller = loggedIn()
        Pushes.inBackground(true)
        Pushes.receive("n-1", Pushes.message("NOT", "/moblmain/monot/notView?id=1"))
        // Waits for id 20000, the notification this test taps. The note itself sits under
        // "n-1".hashCode() in the note group.
        awaitMain { shadowOf(manager).getNotification(20000) != null }
        assertEquals("com.honorscredit.groupware.KEY_NOTE", shadowOf(manager).getNotification("n-1".hashCode()).group)
        Pushes.inBackground(false)
        tap(controller, shadowOf(manager).getNotification(20000))
        awaitMain { idle(300); browserUrl() != null }
        // Tapping 20000 must open the note list URL, not the note named in the message.
        assertEquals(ConstDefine.mobileDomain + "/ekp" + ConstDefine.URL_NOTE_LIST, browserUrl())
    }

    @Test
    fun pushWhileTheAppIsOpenShowsTheDialog() {
        loggedIn()
        // With the ringer on vibrate, the test expects one vibration of 1000 ms.
        app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_VIBRATE
        Pushes.receive("s-1", Pushes.message("SIG", "/moblmain/mosig/sigView?id=3"))
        awaitMain { idle(100); ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(1000L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        // The message is the approval title string, formatted with the sender's name and position.
        assertEquals(app.getString(R.string.msg_noti_signature_title).format("Lee Jiwon Manager"), shadowOf(dialog).message.toString())
        // Confirming must open the message's page in the browser and leave no notification under
        // "s-1".hashCode().
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { idle(300); browserUrl() != null }
        assertEquals(ConstDefine.mobileDomain + "/ekp/moblmain/mosig/sigView?id=3", browserUrl())
        // The approval's notification is taken away with the dialog.
        assertNull(shadowOf(manager).getNotification("s-1".hashCode()))
    }

    @Test
    fun holidayInQuietModeSilencesPushesAndKeepsTheSettingNotice() {
        // Today's date in yyyyMMdd is stored as a holiday under C01 on the server. With
        // do-not-disturb and the holiday setting on, login must end with holidayResultData at "0"
        // and push still enabled.
        server.state.holidays["C01"] = mutableSetOf(SimpleDateFormat("yyyyMMdd").format(Date()))
        NAProperties.doNotDisturbMode = true
        NAProperties.holidaySetting = true
        loggedIn()
        awaitMain { NAProperties.holidayResultData == "0" && NAProperties.pushEnable }
        // The quiet-hours job, as the system runs it.
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // Job 100 is taken from the scheduler if it is pending. Otherwise PushScheduler.reschedule
        // is called, and the !! throws a NullPointerException if the job is still missing.
        val job = scheduler.getPendingJob(100) ?: run { PushScheduler.reschedule(app); scheduler.getPendingJob(100)!! }
        assertEquals(BackgroundService::class.java.name, job.service.className)
        // onStartJob is called on a freshly created service, as the system would run the job, and
        // it must post notification 5000.
        Robolectric.buildService(BackgroundService::class.java).create().get().onStartJob(jobParameters(100))
        assertNotNull(shadowOf(manager).getNotification(5000))

        Pushes.inBackground(true)
        // The notification is read with no wait. Its title must be the no-disturbance text
        // followed by the message title, and it must be on the silent channel.
        Pushes.receive("q-1", Pushes.message("EML", "/moblmain/moeml/emlView?id=9"))
        val notification = shadowOf(manager).getNotification("q-1".hashCode())
        assertEquals(app.getString(R.string.config_no_disturbance_text) + "Title EML", shadowOf(notification).contentTitle)
        assertEquals("com.honorscredit.groupware.channel.silent", notification.channelId)
    }

    /** JobParameters as the system hands them to the job service (its constructor is hidden). */
    private fun jobParameters(jobId: Int): JobParameters {
        // Picks the declared constructor with the most parameters and fills every argument by
        // type: 0 for Int, false for Boolean, null for anything else.
        val ctor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        val types = ctor.parameterTypes
        val args = types.map { if (it == Int::class.java) 0 else if (it == Boolean::class.java) false else null }.toTypedArray()
        // Only the first Int parameter gets jobId. With no Int parameter, indexOf returns -1 and
        // this assignment throws.
        args[types.indexOf(Int::class.java)] = jobId
        // isAccessible is needed because the constructor is not public.
        ctor.isAccessible = true
        return ctor.newInstance(*args) as JobParameters
    }

    @Test
    fun newTokenIsRegisteredAgain() {
        loggedIn()
        // Waits for the first registration to finish, so the new token goes out as a second
        // registration.
        awaitMain { NAProperties.isRegisteredFcmToken }
        // newToken gives a different token, and onNewToken passes it to the service as Firebase
        // would. The server must then hold a device for E1001 under that token.
        val token = FirebaseTokenStandIn.newToken()
        Pushes.service().onNewToken(token)
        awaitMain { push.device("E1001", token) != null }
    }
}
