package support

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.api.BaseResponseListener
import app.api.ResponseInfo2
import app.login.MainViewManager
import app.navigation.BaseViewFragment
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.main.NAMainViewController
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.honorscredit.groupware.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.gw.GwStandIn
import java.time.Duration

/**
 * Runs the main looper until the condition holds, its clock moving with real time, so the app's
 * delayed steps (postDelayed) run as they would on a device.
 */
fun awaitApp(timeoutSeconds: Long = 45, condition: () -> Boolean) {
    val end = System.nanoTime() + timeoutSeconds * 1_000_000_000L
    while (!condition()) {
        if (System.nanoTime() > end) throw AssertionError("timed out")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** The five runtime permissions the login screen asks for. */
val LOGIN_PERMISSIONS = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
)

fun <T : BaseViewFragment> view(tag: String): T? = MainViewManager.findView<T>(tag)

/** The first web view in a view's tree. */
fun webViewIn(v: View): WebView? =
    v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }

/** The login screen's root view (NALoginView). */
fun loginRoot(): View = view<BaseViewFragment>("NALoginView")!!.requireView()

/** The login form shows (the launcher splash is gone). */
fun loginFormShown(): Boolean {
    val root = view<BaseViewFragment>("NALoginView")?.view ?: return false
    return root.findViewById<View>(R.id.LLLoginFormMain).visibility == View.VISIBLE &&
        root.findViewById<View>(R.id.login_launcher_root).visibility == View.GONE
}

/**
 * Starts the app from its launcher intent against the stand-in (its domain, plain HTTP), grants the
 * runtime permissions, gives consent on the permission page and waits for the login form.
 */
fun launchApp(server: GwStandIn): NAMainViewController {
    resetFileProviderRoots()
    // The AppPass manager is one per process and keeps the application it was first made with; one
    // left by an earlier test would store the FIDO logins in that test's data folders.
    NAAppPassManager.getInstance(RuntimeEnvironment.getApplication()).destroy()
    NAProperties.sslSupport = false
    NAProperties.gwDomain = server.domain
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val activity = Robolectric.buildActivity(NAMainViewController::class.java, intent).setup().get()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*LOGIN_PERMISSIONS)
    awaitApp { view<BaseViewFragment>("NAPermissionInfoView")?.view != null || loginFormShown() }
    view<BaseViewFragment>("NAPermissionInfoView")?.view?.findViewById<View>(R.id.btnPermissionDetailSetting)?.performClick()
    awaitApp { loginFormShown() }
    return activity
}

/** Types the ID (leaving the field loads the departments) and password and presses login. */
fun logIn(user: String = "kim", password: String = "pass1234") {
    typeId(user)
    val root = loginRoot()
    root.findViewById<com.cyvotec.gwoneui.components.CEditText>(R.id.login_pw).editText.setText(password)
    root.findViewById<View>(R.id.login_btn).performClick()
    awaitApp { view<BaseViewFragment>("NAMainTabView")?.view != null }
}

/** Types an ID and moves to the password field, as a user does; waits for the server's reply. */
fun typeId(user: String) {
    val root = loginRoot()
    val id = root.findViewById<com.cyvotec.gwoneui.components.CEditText>(R.id.login_id)
    id.editText.requestFocus()
    id.editText.setText(user)
    root.findViewById<com.cyvotec.gwoneui.components.CEditText>(R.id.login_pw).editText.requestFocus()
    awaitApp { MainViewManager.parantVC.progressBar.visibility != View.VISIBLE }
}

/** Makes a gateway call with a listener that notes its end (the listener's failure or timeout) and waits for it. */
fun awaitGateway(call: (BaseResponseListener) -> Unit) {
    var done = false
    call(object : BaseResponseListener() {
        override fun onSuccess(responseInfo: ResponseInfo2) { done = true }
        override fun onFailure(responseInfo: ResponseInfo2) { done = true }
    })
    awaitMain { done }
}
