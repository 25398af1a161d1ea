package app.login

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import app.navigation.BaseViewFragment
import app.webview.JsBridge
import androidx.core.graphics.ColorUtils
import com.cyvotec.gwoneui.components.CEditText
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.main.NAMainViewController
import com.honorscredit.groupware.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import org.robolectric.shadows.ShadowAlertDialog
import stubs.gw.GwReply
import stubs.gw.GwStandIn
import stubs.gw.GwState
import support.LOGIN_PERMISSIONS
import support.awaitApp
import support.launchApp
import support.logIn
import support.loginFormShown
import support.loginRoot
import support.typeId
import support.view
import support.webViewIn
import java.io.File

/** start, login settings, departments and branding, password login, auto login. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    private lateinit var server: GwStandIn
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = GwStandIn().start().routeThisJvm()
    }

    @After
    fun tearDown() = server.stop()

    private fun text(id: Int) = loginRoot().findViewById<TextView>(id).text.toString()
    private fun string(id: Int) = app.getString(id)
    /**
     * The latest dialog only while it is showing. After pressOk it yields null, so awaitApp {
     * alert() != null } waits for a new dialog.
     */
    private fun alert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    /**
     * Fails through !! when no alert is showing.
     */
    private fun alertMessage() = shadowOf(alert()!!).message.toString()
    /** The colour at the middle of an image. */
    private fun centre(d: Drawable) = (d as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) }
    /** The colour a view's background shows: its tint where it has one (the tint replaces the art), else the art's. */
    private fun shows(v: View): Int = v.backgroundTintList?.getColorForState(v.drawableState, 0) ?: when (val d = v.background.current) {
        is BitmapDrawable -> centre(d)
        else -> (d as GradientDrawable).color!!.defaultColor
    }
    /** The alert's OK text stands out from the dialog's background (contrast at least 3:1). */
    private fun okReadable(d: AlertDialog) = ColorUtils.calculateContrast(d.getButton(DialogInterface.BUTTON_POSITIVE).currentTextColor,
        ((d.window!!.decorView.background as InsetDrawable).drawable as GradientDrawable).color!!.defaultColor) >= 3.0
    private fun pressOk() {
        // Idling after the click runs the handlers posted to the main looper before the next
        // assertion.
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types the password and presses login, without waiting for the main tabs. */
    private fun submit(user: String, password: String) {
        typeId(user)
        loginRoot().findViewById<CEditText>(R.id.login_pw).editText.setText(password)
        loginRoot().findViewById<View>(R.id.login_btn).performClick()
    }

    /**
     * Fails through !! when the tagged fragment is absent or holds no web view.
     */
    private fun webView(tag: String) = webViewIn(view<BaseViewFragment>(tag)!!.requireView())!!

    /** What the page's script does: calls a plug-in through the JS bridge. */
    private fun pageCalls(tag: String, plugin: String, method: String, params: String) {
        // The bridge registered under the JavaScript name JSInterface; the call passes a callback
        // id of cb1.
        val bridge = shadowOf(webView(tag)).getJavascriptInterface("JSInterface") as JsBridge
        bridge.excute(plugin, method, params, "cb1")
    }

    private fun permissionPage() = view<BaseViewFragment>("NAPermissionInfoView")!!.requireView()

    /**
     * Starts the way a home-screen launcher does, with ACTION_MAIN and CATEGORY_LAUNCHER, then
     * waits until the permission page has a view.
     */
    private fun startOnThePermissionPage(): NAMainViewController {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(NAMainViewController::class.java, intent).setup().get()
        awaitApp { view<BaseViewFragment>("NAPermissionInfoView")?.view != null }
        return activity
    }

    /**
     * Collects views with id tab_icon depth-first in child order, so list positions follow tab
     * order.
     */
    private fun tabIcons(v: View): List<View> =
        if (v.id == R.id.tab_icon) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tabIcons(g.getChildAt(it)) } } ?: emptyList()

    /**
     * True once the main tab fragment has a view.
     */
    private fun mainTabsShown() = view<BaseViewFragment>("NAMainTabView")?.view != null

    @Test
    fun passwordLoginOpensTheMainTabs() {
        launchApp(server)
        logIn()
        assertTrue(NAProperties.login)
        assertEquals("E1001", NAProperties.empId)
        // The stored password is the SHA-256 hex of what was typed, not the text itself.
        assertEquals(GwState.sha256Hex("pass1234"), NAProperties.password)
        assertNull(view<BaseViewFragment>("NALoginView"))
        assertEquals(1, server.state.sessions.size)
    }

    @Test
    fun firstStartAsksConsentAndPermissionsAndTheDefaultDomainLeadsToTheSettings() {
        val activity = startOnThePermissionPage()
        // The domain set before any settings are saved.
        assertEquals("gw.groupware.example", NAProperties.gwDomain)
        // One button both records consent and requests the login permissions.
        permissionPage().findViewById<View>(R.id.btnPermissionDetailSetting).performClick()
        assertTrue(NAProperties.personalInfoConsent)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(LOGIN_PERMISSIONS.toList(), request.requestedPermissions.toList())
        // Grants the permissions in the shadow application first, then reports them granted to the
        // activity.
        shadowOf(app).grantPermissions(*LOGIN_PERMISSIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(5) { PackageManager.PERMISSION_GRANTED })
        // the default server is asked over HTTPS, which the stand-in does not speak: the form shows with the error
        awaitApp { loginFormShown() && alert() != null }
        // The default server is reached over HTTPS, so SSL support is on.
        assertTrue(NAProperties.sslSupport)
        assertEquals(string(R.string.error_default_server_message), alertMessage())
        pressOk()
        // The default server does not answer: typing an ID tells so again, and the settings are one tap away
        typeId("kim")
        // Typing an ID against the default server shows the same error again.
        assertEquals(string(R.string.error_default_server_message), alertMessage())
        pressOk()
        loginRoot().findViewById<View>(R.id.login_setting).performClick()
        awaitApp { view<BaseViewFragment>("NALoginSettingView")?.view != null }
        assertFalse(server.requestLog.any { it.contains("AdditionalCheck") })
    }

    @Test
    fun permissionRefusedForGoodAsksForTheSettingsOrCloses() {
        val activity = startOnThePermissionPage()
        permissionPage().findViewById<View>(R.id.btnPermissionDetailSetting).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // All results denied; idling lets the refusal dialog show.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(5) { PackageManager.PERMISSION_DENIED })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(string(R.string.permission_deny), alertMessage())
        // The negative button of the refusal dialog closes the app.
        alert()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun privacyPolicyPageOpensFromThePermissionPageAndClosesItself() {
        startOnThePermissionPage()
        permissionPage().findViewById<View>(R.id.btnConsent).performClick()
        awaitApp { view<BaseViewFragment>("NAPersonalInfoConsentView")?.view != null }
        // The consent page loads pop_privacy.html from its server.
        assertTrue(shadowOf(webView("NAPersonalInfoConsentView")).lastLoadedUrl.endsWith("/html/pop_privacy.html"))
        // Closing the window from page script removes the page, which returns to the permission
        // page without recording consent.
        shadowOf(webView("NAPersonalInfoConsentView")).getJavascriptInterface("JSInterface").let { (it as JsBridge).onWindowClose() }
        awaitApp { view<BaseViewFragment>("NAPersonalInfoConsentView") == null }
        assertNotNull(view<BaseViewFragment>("NAPermissionInfoView"))
        assertFalse(NAProperties.personalInfoConsent)
    }

    @Test
    fun loginSettingsSaveTheServerAndLanguageAndRestartTheApp() {
        launchApp(server)
        loginRoot().findViewById<View>(R.id.login_setting).performClick()
        awaitApp { view<BaseViewFragment>("NALoginSettingView")?.view != null }
        val settings = view<BaseViewFragment>("NALoginSettingView")!!.requireView()
        val address = settings.findViewById<View>(R.id.login_setting_address_include).findViewById<CEditText>(R.id.item_setting_edittext)
        val language = settings.findViewById<View>(R.id.login_setting_languege_include).findViewById<TextView>(R.id.item_setting_value)
        // A third language is added before the list is asked for, and the picker later chooses it
        // as item 2.
        server.state.languages.add("ja" to "日本語")
        awaitApp { language.text.isNotEmpty() }
        // the same address cleared and typed again is asked again
        address.editText.setText("")
        address.editText.setText(server.domain)
        awaitApp { language.text.isNotEmpty() }
        // a server that does not exist: the stand-in does not answer for it, as none would
        address.editText.setText("gw2.example.com")
        // An unknown host gets no answer, so the language value is cleared.
        awaitApp { language.text.isEmpty() }
        assertTrue(server.requestLog.contains("GET gw2.example.com/ekp/service/openapi/IF_HAPP_007_getLangList"))
        settings.findViewById<View>(R.id.btn_top_right_text).performClick()
        assertEquals(string(R.string.login_info_setting_save_input_error), alertMessage())
        pressOk()
        assertEquals(server.domain, NAProperties.gwDomain)
        address.editText.setText("")
        // Clearing the address empties the language value at once, with no request.
        assertEquals("", language.text.toString())
        address.editText.setText(server.domain)
        awaitApp { language.text.isNotEmpty() }
        language.performClick()
        val languages = ShadowAlertDialog.getLatestAlertDialog()
        // Item 2 is the language added above.
        shadowOf(languages).clickOnItem(2)
        assertEquals("日本語", language.text.toString())
        settings.findViewById<View>(R.id.btn_top_right_text).performClick()
        assertEquals(string(R.string.login_info_setting_save_info), alertMessage())
        pressOk()
        assertEquals(server.domain, NAProperties.gwDomain)
        assertEquals("ja", NAProperties.currLanguage.code)
        assertFalse(NAProperties.sslSupport)
        // Saving restarts the app by starting NAMainViewController again.
        assertEquals(NAMainViewController::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun securePortWithoutAnAnsweringServerCannotBeSaved() {
        launchApp(server)
        loginRoot().findViewById<View>(R.id.login_setting).performClick()
        awaitApp { view<BaseViewFragment>("NALoginSettingView")?.view != null }
        val settings = view<BaseViewFragment>("NALoginSettingView")!!.requireView()
        val language = settings.findViewById<View>(R.id.login_setting_languege_include).findViewById<TextView>(R.id.item_setting_value)
        // the stand-in speaks plain HTTP only
        settings.findViewById<View>(R.id.login_setting_port_include).findViewById<View>(R.id.btn_radio).performClick()
        awaitApp { language.text.isEmpty() }
        // After the click the port radio shows a colour different from the connection radio.
        assertNotEquals(shows(settings.findViewById<View>(R.id.login_setting_connect_include).findViewById(R.id.btn_radio)),
            shows(settings.findViewById<View>(R.id.login_setting_port_include).findViewById(R.id.btn_radio)))
        settings.findViewById<View>(R.id.btn_top_right_text).performClick()
        assertEquals(string(R.string.login_info_setting_save_input_error), alertMessage())
        // The refused save leaves SSL support off.
        assertFalse(NAProperties.sslSupport)
    }

    @Test
    fun typedIdLoadsItsDepartmentsAndTheCompanysBranding() {
        launchApp(server)
        typeId("lee")
        assertEquals("Honors Finance / Audit", text(R.id.login_affiliates))
        assertEquals(View.VISIBLE, loginRoot().findViewById<View>(R.id.login_affiliates).visibility)
        assertEquals("C02", NAProperties.cmpId)
        val logo = File(ConstDefine.mobileImagePath, "C02_login_logo.png")
        awaitApp { logo.exists() && server.requestLog.count { it.contains("/stub/images/") } == 3 }
        assertEquals(server.state.findImage("C02_login_logo.png")!!.data.size.toLong(), logo.length())
        // The branding sets the form background to a solid colour, read back from a ColorDrawable.
        awaitApp { (loginRoot().findViewById<View>(R.id.LLLoginFormMain).background as? ColorDrawable)?.color == 0xFFF5F5F5.toInt() }
    }

    @Test
    fun departmentPickerChoosesTheDepartmentToLogInWith() {
        launchApp(server)
        typeId("kim")
        assertEquals("Honors Credit / Sales", text(R.id.login_affiliates))
        loginRoot().findViewById<View>(R.id.login_affiliates).performClick()
        // Picks the second department in the list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("Honors Credit / Research", text(R.id.login_affiliates))
        logIn()
        // The session was opened with the department picked, not the first one.
        assertEquals("D200", server.state.sessions.values.single().deptId)
    }

    @Test
    fun secondAuthenticationPageCompletesTheLogin() {
        server.state.users["kim"]!!.secuCertRequired = true
        launchApp(server)
        submit("kim", "pass1234")
        awaitApp { view<BaseViewFragment>("NAM2ndAuthView")?.view != null }
        // The second authentication page is loaded with the user's ID.
        assertEquals("http://gw.example.com/ekp/moblview/secuCert?userId=kim", shadowOf(webView("NAM2ndAuthView")).lastLoadedUrl)
        assertFalse(mainTabsShown())
        // The page reports its result through the M2ndAuth plug-in with a JSON array whose third
        // entry is the session's access token, and the login then completes.
        pageCalls("NAM2ndAuthView", "M2ndAuth", "authResult", "[\"0\",\"\",\"${server.state.sessions.values.single().accessToken}\"]")
        awaitApp { mainTabsShown() }
        assertNull(view<BaseViewFragment>("NAM2ndAuthView"))
    }

    @Test
    fun blockedAddressStopsTheLoginWithTheServersMessage() {
        server.state.users["kim"]!!.ipBlocked = true
        launchApp(server)
        submit("kim", "pass1234")
        awaitApp { alert() != null }
        assertEquals(string(R.string.error_default_server_message), alertMessage())
        assertTrue(okReadable(alert()!!))
        // The user ID is kept but the password is not stored.
        assertEquals("kim", NAProperties.userId)
        assertEquals("", NAProperties.password)
        assertFalse(mainTabsShown())
    }

    @Test
    fun expiredPasswordOffersTheChangePageAndChangeLater() {
        server.state.users["kim"]!!.expiredCode = "03"
        launchApp(server)
        submit("kim", "pass1234")
        awaitApp { alert() != null }
        assertEquals("The password has expired.", alertMessage())
        pressOk()
        awaitApp { view<BaseViewFragment>("NAPasswordExpView")?.view != null }
        // The change page is opened with the language, user and company.
        assertEquals("http://gw.example.com/ekp/moblview/openapi/IF_HAPP_010_changePassword?langCd=ko&userId=kim&cmpId=C01",
            shadowOf(webView("NAPasswordExpView")).lastLoadedUrl)
        // Choosing to change later completes the login, which ends with a signLogOn request.
        pageCalls("NAPasswordExpView", "App", "passwordNextChange", "[]")
        awaitApp { mainTabsShown() }
        assertTrue(server.requestLog.any { it.endsWith("IF_GWER_signLogOn") })
        assertEquals("E1001", server.state.sessions.values.single().user.empId)
    }

    @Test
    fun loginErrorsShowTheirMessages() {
        launchApp(server)
        submit("kim", "wrong")
        awaitApp { alert() != null }
        assertEquals(string(R.string.login_error_incorrect_idorpass), alertMessage())
        // A wrong password clears the ID field.
        assertEquals("", loginRoot().findViewById<CEditText>(R.id.login_id).text.toString())
        pressOk()

        server.state.users["lee"]!!.groupwareUser = false
        submit("lee", "secret99")
        awaitApp { alert() != null }
        assertEquals(string(R.string.login_error_not_groupware_user), alertMessage())
        pressOk()

        // Replaces the login endpoint with a 503 HTML page.
        server.handle("/ekp/service/openapi/IF_HAPP_000_mobileAppsLogin") { GwReply.html("<html>down</html>", 503) }
        submit("kim", "pass1234")
        awaitApp { alert() != null }
        assertEquals(string(R.string.server_error), alertMessage())
        pressOk()

        typeId("kim")
        // the server goes away: its port (still the proxy of this run) refuses the connection
        val port = server.port
        server.stop()
        System.setProperty("http.proxyHost", "localhost")
        System.setProperty("http.proxyPort", port.toString())
        try {
            loginRoot().findViewById<CEditText>(R.id.login_pw).editText.setText("pass1234")
            loginRoot().findViewById<View>(R.id.login_btn).performClick()
            awaitApp { alert() != null }
        } finally {
            // Clears the proxy properties even when the wait times out, so later tests are not
            // affected.
            System.clearProperty("http.proxyHost"); System.clearProperty("http.proxyPort")
        }
        assertEquals(string(R.string.error_connection_message), alertMessage())
        pressOk()
        // Confirming the connection error opens the login settings.
        awaitApp { view<BaseViewFragment>("NALoginSettingView")?.view != null }
        assertFalse(mainTabsShown())
    }

    @Test
    fun autoLoginLogsInAgainOnTheNextStart() {
        launchApp(server)
        typeId("kim")
        val box = loginRoot().findViewById<View>(R.id.login_autologin_checkbox)
        // The tick must change the colour the box shows.
        val unticked = shows(box)
        box.performClick()
        assertNotEquals(unticked, shows(box))
        logIn()
        assertTrue(NAProperties.autoLogin)
        // the next start of the app
        Robolectric.buildActivity(NAMainViewController::class.java).setup()
        // Also waits for the progress bar to be hidden, so the login has finished before the
        // sessions are counted.
        awaitApp { mainTabsShown() && NAMainViewController.current.progressBar.visibility == View.GONE }
        assertEquals(2, server.state.sessions.size)
        assertTrue(server.state.sessions.values.all { it.user.id == "kim" })
    }

    @Test
    fun sessionTimeoutReturnsToTheLoginWithItsReasonAndNoAutoLogin() {
        launchApp(server)
        typeId("kim")
        loginRoot().findViewById<View>(R.id.login_autologin_checkbox).performClick()
        logIn()
        val tabs = view<BaseViewFragment>("NAMainTabView")!!.childFragmentManager
        awaitApp { tabs.findFragmentByTag("NATabHomeWebView")?.view != null }
        val home = webViewIn(tabs.findFragmentByTag("NATabHomeWebView")!!.requireView())!!
        (shadowOf(home).getJavascriptInterface("JSInterface") as JsBridge).webSessionTimeout()
        awaitApp { loginFormShown() && alert() != null }
        assertEquals(string(R.string.login_gw_session_timeout_logout_2), alertMessage())
        // Logged out and the ID kept, but no new session was opened, so auto login was not used.
        assertFalse(NAProperties.login)
        assertEquals("kim", loginRoot().findViewById<CEditText>(R.id.login_id).text.toString())
        assertEquals(1, server.state.sessions.size)
    }

    @Test
    fun mainTabsSwitchBackAsksToQuitAndThePagesLogoutReturnsToTheLogin() {
        launchApp(server)
        logIn()
        val main = view<app.tab.MainTabFragment>("NAMainTabView")!!
        // each tab shows its image: the selected one its on image, the others their off image
        val images = listOf(R.drawable.tab_home to R.drawable.tab_home_on, R.drawable.tab_post to R.drawable.tab_post_on,
            R.drawable.tab_msgr to R.drawable.tab_msgr_on, R.drawable.tab_menu to R.drawable.tab_menu_on)
            .let { if (NAProperties.msgUseYN) it else it - it[2] }
        // Compares the centre colour of each tab icon with that of its on or off image, by the
        // icon's position.
        fun shown(selected: Int) = tabIcons(main.requireView()).map { centre(it.background.current) } ==
            images.mapIndexed { i, (off, on) -> centre(main.resources.getDrawable(if (i == selected) on else off, null)) }
        assertTrue(shown(0))
        // Selects the second tab and waits until its fragment is visible.
        main.selectTabAt(1)
        awaitApp { main.childFragmentManager.findFragmentByTag("NATabPostWebView")?.isVisible == true }
        assertEquals(1, main.getSelectedTab().first)
        assertTrue(shown(1))
        // Back on the main tabs asks whether to quit; the negative button keeps the app open.
        NAMainViewController.current.onBackPressed()
        assertEquals(string(R.string.QuitConfirm), alertMessage())
        alert()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        val post = webViewIn(main.childFragmentManager.findFragmentByTag("NATabPostWebView")!!.requireView())!!
        (shadowOf(post).getJavascriptInterface("JSInterface") as JsBridge).webLogout()
        awaitApp { alert() != null }
        assertEquals(string(R.string.LogoutConfirm), alertMessage())
        pressOk()
        awaitApp { loginFormShown() }
        assertFalse(NAProperties.login)
        // the settings' back image fits its 48dp button, so its whole word shows
        loginRoot().findViewById<View>(R.id.login_setting).performClick()
        awaitApp { view<BaseViewFragment>("NALoginSettingView")?.view != null }
        val back = view<BaseViewFragment>("NALoginSettingView")!!.requireView().findViewById<ImageButton>(R.id.btn_top_left)
        // The back image's intrinsic width fits within the button's layout width.
        assertTrue(back.drawable.intrinsicWidth <= back.layoutParams.width)
    }
}
