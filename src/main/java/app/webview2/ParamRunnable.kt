/*
 * Bundles eleven two-argument actions into one Runnable. Each constructor stores both arguments
 * along with a kind from 0 to 10. run() casts first and second back to the types that constructor
 * took. Constructor order does not follow kind order: the NAWebKitFragment pair is declared last
 * but holds kind 0. Kinds 6 to 9 are written out inline here, while the remaining kinds forward
 * both arguments to static helpers on the owning classes.
 */
package app.webview2

import android.app.Activity
import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.EditText
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.main.NAMainViewController
import com.cyvotec.gwoneui.push.NAFcmPushData
import com.cyvotec.gwoneui.webkit.NAWebView
import com.cyvotec.naonpasslib.fido.fingerprint.FingerprintUiHelper
import app.login.LoginFragment
import app.login.MultiViewerFragment
import app.navigation.BaseViewFragment
import app.settings.LogShareFragment
import app.settings.SyncSettingsFragment
import app.tab.MainTabFragment
import app.webview.NAWebKitFragment
import app.webview.NAWebViewClient
import app.util3.SessionManager
import java.io.File

/**
 * 2-인자 Runnable 계열 (여러 Runnable 을 단일 타입으로 묶음).
 * kind 로 11 가지 Runnable 을 구분한다.
 */
internal class ParamRunnable private constructor(
    private val kind: Int,
    private val first: Any,
    private val second: Any
) : Runnable {

    constructor(f: LoginFragment, h: Handler) : this(1, f, h)

    constructor(f: NAFcmPushData, m: NAMainViewController) : this(2, f, m)

    constructor(f: MultiViewerFragment, v: View) : this(3, f, v)

    constructor(f: MainTabFragment, frag: BaseViewFragment) : this(4, f, frag)

    constructor(f: File, s: LogShareFragment) : this(5, f, s)

    constructor(s: SyncSettingsFragment, v: EditText) : this(6, s, v)

    constructor(w: NAWebView, url: String) : this(7, w, url)

    constructor(h: NAWebViewClient, s: WebView) : this(8, h, s)

    /**
     * Kind 9 never reads the Activity. Only the id string reaches the logout call, together with
     * the fixed value 6.
     */
    constructor(h: Activity, id: String) : this(9, h, id)

    constructor(c: NAWebKitFragment, b: WebBrowserFragment) : this(0, c, b)

    constructor(f: FingerprintUiHelper, error: String) : this(10, f, error)

    override fun run() {
        when (kind) {
            0 -> WebBrowserFragment.addWebKitView(first as NAWebKitFragment, second as WebBrowserFragment)
            1 -> (first as LoginFragment).runAutoLoginDelayed(second as Handler)
            2 -> NAMainViewController.handleAuthPushData(first as NAFcmPushData, second as NAMainViewController)
            3 -> MultiViewerFragment.animateCollapseToThumb(first as MultiViewerFragment, second as View)
            4 -> MainTabFragment.addChildView(first as MainTabFragment, second as BaseViewFragment)
            5 -> LogShareFragment.refreshLogAfterDelete(first as File, second as LogShareFragment)
            6 -> {
                val fragment = first as SyncSettingsFragment
                val editText = second as EditText
                // "input_method" is the service name for the input method manager.
                val manager = fragment.requireActivity().getSystemService("input_method") as InputMethodManager
                manager.showSoftInput(editText, 2)
                // The second request is keyed by the edit text's window token instead of by the
                // view.
                manager.showSoftInputFromInputMethod(editText.applicationWindowToken, 2)
            }
            7 -> {
                val webView = first as NAWebView
                val jsFunction = second as String
                // A "javascript:" URL runs the string as script in the current page instead of
                // navigating. Unlike kind 8, no result is captured.
                webView.loadUrl("javascript:$jsFunction")
            }
            8 -> {
                val client = first as NAWebViewClient
                val webView = second as WebView
                // CallbackDispatcher 를 String 콜백으로 전달
                @Suppress("UNCHECKED_CAST")
                val callback = CallbackDispatcher<String>(client) as ValueCallback<String>
                // WebView requires this call on the thread that owns the WebView, so kind 8 must
                // be run there.
                webView.evaluateJavascript(ConstDefine.javascriptVersionString, callback)
            }
            9 -> SessionManager.serverLogoutForTimeout(6, second as String)
            10 -> FingerprintUiHelper.notifyCallbackErrorWithoutCode(first as FingerprintUiHelper, second as String)
        }
    }
}
