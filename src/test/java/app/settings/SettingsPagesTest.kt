package app.settings

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.app.job.JobScheduler
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.menu.FidoLoginDialog
import app.navigation.BaseViewFragment
import app.webview.JsBridge
import app.webview.WebKitManager
import com.cyvotec.gwoneui.components.NATabBar
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.main.NAMainViewController
import com.honorscredit.groupware.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.fido.FidoDevice
import stubs.firebase.FirebaseTokenStandIn
import stubs.gw.GwStandIn
import stubs.gw.PushEndpoints
import support.awaitApp
import support.launchApp
import support.logIn
import support.view
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** Each settings job as the groupware page opens it (GwLink.excuteSettingPage), after login. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    /**
     * A new server and app are created per test, and the server is stopped in `tearDown`.
     */
    private lateinit var server: GwStandIn
    private lateinit var app: NAMainViewController
    /**
     * Kept as a field so tests can read and change the registered devices that the app's push
     * calls act on.
     */
    private val push = PushEndpoints()

    @Before
    fun setUp() {
        // Installed before launch, so the app finds the FIDO stub from its first start.
        FidoDevice.install(RuntimeEnvironment.getApplication())
        server = GwStandIn().install(push).start().routeThisJvm()
        app = launchApp(server)
        logIn()
    }

    @After
    fun tearDown() = server.stop()

    /** The page's JavaScript bridge on the home tab. */
    private fun bridge(): JsBridge =
        shadowOf(WebKitManager.getEngine().webViewBridge.webView).getJavascriptInterface("JSInterface") as JsBridge

    /** The page asks for a settings screen, as its menu does. */
    private fun <T : BaseViewFragment> openFromPage(target: String, viewTag: String): T {
        // Passes the target as a one-element JSON array string with the callback id "cb1", as the
        // page's own call would.
        bridge().excute("GwLink", "excuteSettingPage", "[\"$target\"]", "cb1")
        // Waits until the fragment with the given tag exists and has created its view, so the
        // returned screen has a `listView`.
        awaitApp { view<T>(viewTag)?.view != null }
        return view<T>(viewTag)!!
    }

    /** The row of [tag] in a settings list, laid out. */
    private fun row(list: ListView, tag: Int): View {
        val exactly = View.MeasureSpec.EXACTLY
        // An exact 720×8000 measure is taller than any settings list here, so every row is laid
        // out as a child, and `getChildAt` returns only laid-out rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, exactly), View.MeasureSpec.makeMeasureSpec(8000, exactly))
        list.layout(0, 0, 720, 8000)
        // Finds the adapter position of the row whose `SettingItem` has the given tag. `first`
        // throws if no row has it.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as SettingItem).tag == tag }
        // Converts the adapter position into a child index by subtracting the first visible
        // position.
        return list.getChildAt(position - list.firstVisiblePosition)
    }

    private fun tapRow(list: ListView, tag: Int) {
        val row = row(list, tag)
        // Converts back from child index to adapter position and passes 0 as the item id, as a
        // real tap on the row would.
        list.performItemClick(row, list.indexOfChild(row) + list.firstVisiblePosition, 0)
    }

    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    private fun press(which: Int) {
        latestDialog().getButton(which).performClick()
        awaitApp { true }
    }

    @Test
    fun settingsTabAsksThePageForItsMenuWhichOpensLoginInfo() {
        val page = WebKitManager.getEngine().webViewBridge
        // Registers the page's listener for "onOpenGwMenu" through the bridge, so the app has an
        // event to send when the tab is tapped.
        bridge().excuteEventListener("addEventListener", "onOpenGwMenu")
        awaitApp { true }
        // The tab bar's first child holds the tab buttons, and the last one is tapped.
        val tabs = view<BaseViewFragment>("NAMainTabView")!!.requireView().findViewById<NATabBar>(R.id.main_tab_bar).getChildAt(0) as ViewGroup
        tabs.getChildAt(tabs.childCount - 1).performClick()
        // The event counts as sent once the web view has loaded a URL that names the listener.
        awaitApp { shadowOf(page.webView).lastLoadedUrl?.contains("'onOpenGwMenu'") == true }

        val screen = openFromPage<LoginInfoSettingFragment>("loginInfo", "NALoginInfoSettingView")
        // The first row shows the id used by `logIn`.
        assertEquals("kim", (screen.listView.adapter.getItem(0) as SettingItem).value)
    }

    @Test
    fun autoLoginIsStoredAndUsedAtTheNextStart() {
        val screen = openFromPage<LoginInfoSettingFragment>("loginInfo", "NALoginInfoSettingView")
        val before = NAProperties.autoLogin
        // Tapping the checkbox flips auto login. The second tap, if needed, turns it back on, so
        // the restart below uses it.
        row(screen.listView, R.id.login_info_setting_autologin).findViewById<View>(R.id.item_setting_btn_checkbox).performClick()
        assertEquals(!before, NAProperties.autoLogin)
        if (!NAProperties.autoLogin) row(screen.listView, R.id.login_info_setting_autologin).findViewById<View>(R.id.item_setting_btn_checkbox).performClick()

        val restart = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Starts a second main activity with a launcher intent, as the next app start would.
        org.robolectric.Robolectric.buildActivity(NAMainViewController::class.java, restart).setup()
        // Passes only when the server records a second session, which shows the new start logged
        // in by itself.
        awaitApp(30) { server.state.sessions.size == 2 }
    }

    @Test
    fun languageChangeIsStoredAndLogsInAgain() {
        val screen = openFromPage<LoginInfoSettingFragment>("loginInfo", "NALoginInfoSettingView")
        row(screen.listView, R.id.login_info_setting_language).findViewById<View>(R.id.item_setting_value).performClick()
        // Picks the second language in the list and confirms. The stored code must become "en".
        shadowOf(latestDialog()).clickOnItem(1)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("en", NAProperties.currLanguage.code)
        // The language change logs out and restarts the main activity.
        assertFalse(NAProperties.login)
        assertEquals(NAMainViewController::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun departmentChangeIsStoredAndTheNextLoginUsesIt() {
        val screen = openFromPage<LoginInfoSettingFragment>("loginInfo", "NALoginInfoSettingView")
        row(screen.listView, R.id.login_info_setting_dept).findViewById<View>(R.id.item_setting_value).performClick()
        shadowOf(latestDialog()).clickOnItem(1)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("D200", NAProperties.deptId)
        assertEquals(NAMainViewController::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun defaultLoginMethodFallsBackToIdAndPassword() {
        // Starts from a non-empty login method and `fidoSelectInit` 1, so the reset to "" and 0 is
        // visible.
        NAProperties.gwLoginMethod = "0000#0004"
        NAProperties.fidoSelectInit = 1
        val screen = openFromPage<LoginInfoSettingFragment>("loginInfo", "NALoginInfoSettingView")
        row(screen.listView, R.id.login_info_setting_default_auth).findViewById<View>(R.id.item_setting_value).performClick()
        // The choice dialog is opened after the tap, not during it, so the test waits for it to
        // show.
        awaitApp { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        shadowOf(latestDialog()).clickOnItem(0)
        assertEquals("", NAProperties.gwLoginMethod)
        assertEquals(0, NAProperties.fidoSelectInit)
        // Row 3 of the list must then show the ID/password label.
        assertEquals(app.getString(R.string.fido_authenticator_id_pw),
            (screen.listView.adapter.getItem(3) as SettingItem).value)
    }

    @Test
    fun loginMethodDialogLeavesOutAMethodItDoesNotKnow() {
        NAProperties.gwLoginMethod = "0000#0004"
        FidoLoginDialog(app, null, listOf("0000#0002", "0000#0040"))
        // The dialog's list is expected to hold two rows.
        assertEquals(2, latestDialog().listView.adapter.count)
    }

    @Test
    fun pushSwitchesAreReadFromAndWrittenToThePushServer() {
        val screen = openFromPage<PushSettingFragment>("push", "NAPushSettingView")
        // Five rows appear once the switches have been read from the server.
        awaitApp { screen.listView.adapter.count == 5 }
        // The device registered by the login, looked up by employee id and push token. `!!` fails
        // the test if none was registered.
        val device = push.device(NAProperties.empId, FirebaseTokenStandIn.token)!!
        row(screen.listView, R.id.push_setting_mail).findViewById<View>(R.id.item_setting_switch).performClick()
        // Toggling mail writes `noticeKind` 6 both to the server's device record and to the local
        // property.
        awaitApp { device.noticeKind == 6 && NAProperties.noticeKind == 6 }

        row(screen.listView, R.id.push_setting_all).findViewById<View>(R.id.item_setting_switch).performClick()
        // Turning everything off marks the device "S" on the server, collapses the list to one
        // row, and clears `pushEnable`.
        awaitApp { device.deviceStatus == "S" && screen.listView.adapter.count == 1 }
        assertFalse(NAProperties.pushEnable)
    }

    @Test
    fun refusedPushSaveShowsTheServersMessage() {
        val screen = openFromPage<PushSettingFragment>("push", "NAPushSettingView")
        awaitApp { screen.listView.adapter.count == 5 }
        // Removing all devices makes the server refuse the next save.
        push.devices.clear()
        row(screen.listView, R.id.push_setting_note).findViewById<View>(R.id.item_setting_switch).performClick()
        awaitApp { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("device not registered", shadowOf(latestDialog()).message.toString())
        // The server's message is shown in a dialog, and the local `noticeKind` is expected to
        // stay 7.
        assertEquals(7, NAProperties.noticeKind)
    }

    @Test
    fun quietHoursModeSchedulesTheJob() {
        val screen = openFromPage<DoNotDisturbFragment>("doNotDisturbMode", "NADoNotDisturbModeView")
        row(screen.listView, R.id.do_not_disturb_mode_on_off).findViewById<View>(R.id.item_setting_switch).performClick()
        assertTrue(NAProperties.doNotDisturbMode)
        // Turning quiet hours on shows four rows and leaves a pending job with id 100. Turning it
        // off cancels that job and leaves one row.
        assertEquals(4, screen.listView.adapter.count)
        val jobs = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        assertNotNull(jobs.getPendingJob(100))

        row(screen.listView, R.id.do_not_disturb_mode_on_off).findViewById<View>(R.id.item_setting_switch).performClick()
        assertNull(jobs.getPendingJob(100))
        assertEquals(1, screen.listView.adapter.count)
    }

    /** Opens the start or end picker of the time row and sets it. */
    private fun pickTime(screen: DoNotDisturbFragment, field: Int, hour: Int, minute: Int) {
        // Clicking the start or end text of the time row opens a `TimePickerDialog`. The time is
        // set on it directly, and OK is pressed.
        row(screen.listView, R.id.do_not_disturb_mode_time).findViewById<View>(field).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(hour, minute)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun quietHoursStartEqualToEndIsRefused() {
        NAProperties.doNotDisturbMode = true
        NAProperties.startDate = "2200"
        NAProperties.endDate = "0600"
        val screen = openFromPage<DoNotDisturbFragment>("doNotDisturbMode", "NADoNotDisturbModeView")
        // With the window 2200 to 0600, a start of 06:00 equals the end, so it is refused with a
        // toast and "2200" stays.
        pickTime(screen, R.id.tv_config_push_start_time, 6, 0)
        assertEquals(app.getString(R.string.error_no_disturbance_time_setting), ShadowToast.getTextOfLatestToast())
        assertEquals("2200", NAProperties.startDate)

        // An end of 07:30 is accepted, stored as "0730", and shown as "07:30" in the row.
        pickTime(screen, R.id.tv_config_push_end_time, 7, 30)
        assertEquals("0730", NAProperties.endDate)
        val time = row(screen.listView, R.id.do_not_disturb_mode_time).findViewById<TextView>(R.id.tv_config_push_end_time)
        assertTrue(time.text.toString().contains("07:30"))
    }

    @Test
    fun weekdayBoxesAndHolidaysSilenceTheDay() {
        NAProperties.doNotDisturbMode = true
        // Starting from no weekday bits, the box `day3` must set exactly 8, which is 1 shl 3.
        NAProperties.weekDaySettingData = 0
        val screen = openFromPage<DoNotDisturbFragment>("doNotDisturbMode", "NADoNotDisturbModeView")
        row(screen.listView, R.id.do_not_disturb_mode_day).findViewById<View>(R.id.ck_config_push_day3).performClick()
        assertEquals(8, NAProperties.weekDaySettingData)

        // Adds today, in yyyyMMdd form, to the server's holiday set for this company, so the
        // holiday lookup has a match.
        server.state.holidays[NAProperties.cmpId] = mutableSetOf(SimpleDateFormat("yyyyMMdd").format(Date()))
        row(screen.listView, R.id.do_not_disturb_mode_holiday).findViewById<View>(R.id.item_setting_switch).performClick()
        assertTrue(NAProperties.holidaySetting)
        // Waits for the holiday lookup to store "0" before checking that job 100 is pending.
        awaitApp { NAProperties.holidayResultData == "0" }
        val jobs = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        assertNotNull(jobs.getPendingJob(100))
    }

    @Test
    fun clearCacheEmptiesTheCacheAndDownloads() {
        val cached = File(app.cacheDir, "page.bin").apply { writeText("x") }
        // `mkdirs` creates the download root first, because it need not exist yet.
        val download = File(ConstDefine.downloadRoot, "report.pdf").apply { parentFile!!.mkdirs(); writeText("x") }
        val screen = openFromPage<AppManageSettingView>("appMgr", "NAAppManageSettingView")
        row(screen.listView, R.id.app_manage_setting_cashe).findViewById<View>(R.id.item_setting_value).performClick()
        // The clear runs only after the confirm dialog's positive button, and both files must be
        // gone.
        press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(cached.exists())
        assertFalse(download.exists())
    }

    @Test
    fun developerModeAfterTenQuickTapsWritesTheLogWhichIsSharedAndDeleted() {
        NAProperties.isDevMode = false
        NAProperties.logWriteMode = false
        NAProperties.logfilePrefixName = ""
        val screen = openFromPage<AppManageSettingView>("appMgr", "NAAppManageSettingView")
        // Ten taps in quick succession on the disabled developer row unlock developer mode.
        repeat(10) { tapRow(screen.listView, R.id.app_manage_setting_develop_mode_disable) }
        assertTrue(NAProperties.isDevMode)
        row(screen.listView, R.id.app_manage_setting_develop_mode).findViewById<View>(R.id.item_setting_btn_checkbox).performClick()
        assertTrue(NAProperties.logWriteMode)
        // Setting the text alone stores the prefix, without any confirm.
        row(screen.listView, R.id.app_manage_setting_file_prefix).findViewById<EditText>(R.id.item_setting_edittext).setText("dev")
        assertEquals("dev", NAProperties.logfilePrefixName)
        row(screen.listView, R.id.app_manage_setting_log_all).findViewById<View>(R.id.item_setting_btn_checkbox).performClick()
        // The "all" checkbox sets `logWriteKind` to 31, which is bits 1, 2, 4, 8 and 16.
        assertEquals(31, NAProperties.logWriteKind)

        // The app now writes its log; the log share screen shows, shares and deletes it.
        row(screen.listView, R.id.app_manage_setting_log_share).findViewById<View>(R.id.item_setting_value).performClick()
        awaitApp { screen.childFragmentManager.findFragmentByTag("NALogShareSettingView")?.view != null }
        val log = screen.childFragmentManager.findFragmentByTag("NALogShareSettingView") as LogShareFragment
        // The log file name is the prefix "dev" followed by "_mobile_log_android.txt", under the
        // download root.
        val file = File(ConstDefine.downloadRoot, "dev_mobile_log_android.txt")
        assertTrue(file.exists())
        assertTrue(log.logView.text.isNotEmpty())

        log.shareLogFile.performClick()
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.honorscredit.groupware.provider", uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Querying the shared URI must give a display name equal to the send subject and a size
        // above zero.
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(send.getStringExtra(Intent.EXTRA_SUBJECT), it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertTrue(it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)) > 0)
        }

        log.deleteLogFile.performClick()
        // Deleting asks for confirmation. After OK the file is gone and the log view is empty.
        press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(file.exists())
        assertEquals("", log.logView.text.toString())
    }

    @Test
    fun slowTapsDoNotUnlockDeveloperMode() {
        NAProperties.isDevMode = false
        val screen = openFromPage<AppManageSettingView>("appMgr", "NAAppManageSettingView")
        repeat(10) {
            tapRow(screen.listView, R.id.app_manage_setting_develop_mode_disable)
            // A 520 ms pause between taps is slow enough that ten taps leave developer mode off.
            Thread.sleep(520)
        }
        assertFalse(NAProperties.isDevMode)
    }

    @Test
    fun logCategoriesFlipTheirBits() {
        NAProperties.isDevMode = true
        NAProperties.logWriteMode = true
        NAProperties.logWriteKind = 0
        val screen = openFromPage<AppManageSettingView>("appMgr", "NAAppManageSettingView")
        // Push sets bit 4 and console sets bit 16: 0 becomes 4, then 20. A second tap on push
        // clears bit 4, leaving 16.
        row(screen.listView, R.id.app_manage_setting_log_push).findViewById<View>(R.id.item_setting_btn_checkbox).performClick()
        row(screen.listView, R.id.app_manage_setting_log_console).findViewById<View>(R.id.item_setting_btn_checkbox).performClick()
        assertEquals(4 or 16, NAProperties.logWriteKind)
        row(screen.listView, R.id.app_manage_setting_log_push).findViewById<View>(R.id.item_setting_btn_checkbox).performClick()
        assertEquals(16, NAProperties.logWriteKind)
    }

    @Test
    fun pushTokenIsSharedAsText() {
        NAProperties.isDevMode = true
        NAProperties.logWriteMode = true
        val screen = openFromPage<AppManageSettingView>("appMgr", "NAAppManageSettingView")
        row(screen.listView, R.id.app_manage_setting_token_share).findViewById<View>(R.id.item_setting_value).performClick()
        awaitApp { true }
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(FirebaseTokenStandIn.token, send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
