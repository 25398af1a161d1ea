/*
 * Packs ten unrelated no-argument UI actions into one Runnable type. Each public constructor
 * stores its argument as target and fixes an integer kind from 0 to 9. run() switches on that kind
 * and casts target back to the type that constructor accepted. Because kind and target are only
 * ever set together, each cast matches what was passed in. run() does no thread switching of its
 * own; ShowAllViewsRunnable, for example, hands one to runOnUiThread.
 */
package app.webview2

import android.content.Context
import android.content.Intent
import com.google.firebase.iid.FirebaseInstanceId
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.components.NAViewController
import com.cyvotec.gwoneui.main.NAShareViewController
import com.cyvotec.gwoneui.upload.NAFileUploadViewController
import app.login.LoginSettingFragment
import app.login.MainViewManager
import app.login.MultiViewerFragment
import app.settings.OnInstanceIdCompleteListener
import app.settings.PushSettingFragment
import app.util2.WakeLockUtil
import app.webview.NAWebKitFragment
import app.util3.FileLogger

/**
 * void Runnable 계열 (여러 Runnable 을 단일 타입으로 묶음).
 * kind 로 10 가지 Runnable 을 구분한다.
 */
internal class ActionRunnable private constructor(
    private val kind: Int,
    private val target: Any?
) : Runnable {

    constructor(f: WebBrowserFragment) : this(0, f)

    constructor(f: NANavigationBar) : this(1, f)

    constructor(f: NAViewController) : this(2, f)

    constructor(f: LoginSettingFragment) : this(3, f)

    /**
     * Kind 4 accepts a null map, and run() then does nothing for it.
     */
    constructor(f: Map<String, Any>?) : this(4, f)

    constructor(f: MultiViewerFragment) : this(5, f)

    constructor(f: NAShareViewController) : this(6, f)

    constructor(f: Context) : this(7, f)

    constructor(f: PushSettingFragment) : this(8, f)

    constructor(f: NAWebKitFragment) : this(9, f)

    override fun run() {
        when (kind) {
            0 -> WebBrowserFragment.removeAllViews(target as WebBrowserFragment)
            // adjustTitleSize receives the bar itself as its argument.
            1 -> (target as NANavigationBar).let { it.adjustTitleSize(it) }
            2 -> {
                val controller = target as NAViewController
                // Each fragment is removed in its own transaction, and each transaction is
                // committed separately.
                for (fragment in controller.fm.fragments) {
                    val transaction = controller.fm.beginTransaction()
                    transaction.remove(fragment)
                    transaction.commit()
                }
                try {
                    // The count is read once before popping, and each popBackStack call requests
                    // one pop, so three entries give three requests. Any exception is written to
                    // the log with tag 31 instead of being thrown out of run().
                    val count = controller.fm.backStackEntryCount
                    for (i in 0 until count) {
                        controller.fm.popBackStack()
                    }
                } catch (e: Exception) {
                    FileLogger.writeLog(31, e.toString())
                }
            }
            3 -> LoginSettingFragment.saveLoginSettings(target as LoginSettingFragment)
            4 -> {
                // The cast is unchecked. A null map skips the lookup entirely, and if no view is
                // registered as "NAWebBrowserView" the safe call makes the step a no-op.
                val data = target as Map<String, Any>?
                if (data != null) {
                    val browserView = MainViewManager.findView("NAWebBrowserView") as WebBrowserFragment?
                    browserView?.setEnableButtons(data)
                }
            }
            5 -> MultiViewerFragment.zoomOutToThumb(target as MultiViewerFragment)
            6 -> (target as NAShareViewController).finish()
            7 -> WakeLockUtil.acquireWakeLock(target as Context)
            8 -> {
                val ps = target as PushSettingFragment
                // The instance ID is fetched asynchronously. The listener, built from the fragment
                // and the value 3, runs when the task completes.
                val task = FirebaseInstanceId.getInstance().instanceId
                task.addOnCompleteListener(OnInstanceIdCompleteListener(ps, 3))
            }
            9 -> {
                val fragment = target as NAWebKitFragment
                // The upload screen's result returns to this fragment under request code 60000.
                // The fade animations are applied right after the start so they replace the
                // default transition.
                fragment.startActivityForResult(Intent(fragment.requireActivity(), NAFileUploadViewController::class.java), 60000)
                fragment.requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }
    }
}

// The activity's fragment manager under the name the loops above use.
private val NAViewController.fm get() = supportFragmentManager
