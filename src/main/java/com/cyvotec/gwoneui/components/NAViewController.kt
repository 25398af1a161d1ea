/*
 * Abstract activity base that prepares each screen host and manages its fragments. onCreate
 * applies the locale, drops saved fragment state and sets up the window and cookies. It then
 * either calls the subclass hook onInitialize or finishes itself as a duplicate launcher start.
 * Fragments are BaseViewFragment instances found by their viewTag through the cached fragment
 * manager. showFragment hands the transaction to FragmentTransitionTask on the UI thread, while
 * removeFragment commits its own removal with an exit animation chosen from the fragment's
 * transition.
 */
package com.cyvotec.gwoneui.components

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Window
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatActivity
import app.login.MainViewManager
import app.menu.ThemedAlertBuilder as NewAlertDialogBuilder
import app.navigation.BaseViewFragment
import app.navigation.FragmentTransitionTask
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NATransition
import app.util3.FileLogger

abstract class NAViewController : AppCompatActivity() {
    /**
     * Created on first access, so the no-argument Handler binds to the looper of whichever thread
     * touches it first.
     */
    val handler: Handler by lazy { Handler() }

    /**
     * Caches supportFragmentManager on first access; every lookup and transaction below goes
     * through it.
     */
    val fragmentManagerLazy by lazy { supportFragmentManager }
    open val containerId = com.cyvotec.naonpasslib.R.id.container

    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * Subclass setup hook; onCreate calls it only when the activity is not being finished as a
     * duplicate launcher start.
     */
    open fun onInitialize() {}

    // The screens' receivers of the app's own broadcasts: from API 34 a registration without a
    // RECEIVER_(NOT_)EXPORTED flag throws.
    override fun registerReceiver(receiver: android.content.BroadcastReceiver?, filter: android.content.IntentFilter): Intent? =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED) else super.registerReceiver(receiver, filter)

    override fun onCreate(savedInstanceState: Bundle?) {
        FileLogger.writeLog(
            31,
            " \n\n>>>>>>>>>>>>>>>>>>>>"
        )

        FileLogger.debug("NAViewController ------------------- onCreate() -------------------")

        // Referencing shared forces the data store object to initialise before setLocale runs.
        NADataStore.shared
        NADataStore.setLocale(this)
        // Drop saved fragment state so fragments are not restored automatically
        savedInstanceState?.remove("android:support:fragments")
        // Must come after the removal above, because super.onCreate is where the fragment manager
        // restores from this bundle.
        super.onCreate(savedInstanceState)

        // A window feature must be requested before content is added, so this stays ahead of
        // onInitialize.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        CookieManager.getInstance().setAcceptCookie(true)

        val intent = intent
        // Example: an activity that is not task root, started with ACTION_MAIN and
        // CATEGORY_LAUNCHER, takes the else branch and finishes; a null intent or any other start
        // runs onInitialize.
        if (intent == null ||
            !(!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action != null && intent.action == Intent.ACTION_MAIN)
        ) {
            onInitialize()
            return
        } else {
            FileLogger.writeLog(
                2,
                "런처 아이콘 클릭 시 이중 생성 방지"
            )
            // Finishes without calling onInitialize, so the duplicate never builds its screen.
            finish()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        FileLogger.debug("NAViewController onDestroy")

    }

    override fun onNewIntent(intent: Intent?) {
        FileLogger.writeLog(
            31,
            " \n\n>>>>>>>>>>>>>>>>>>>>"
        )
        FileLogger.writeLog(
            31,
            "NAViewController onNewIntent intent = $intent"
        )
        // setIntent is not called, so intent still returns the one from creation.
        super.onNewIntent(intent)

    }

    open fun showFragment(fragment: BaseViewFragment) {
        // After state is saved a commit would throw, so the request is silently dropped.
        if (fragmentManagerLazy.isStateSaved) {
            return
        }
        val existingFragment = findFragmentByTag(fragment.viewTag)
        if (existingFragment != null) {
            // A visible fragment with the same tag makes this a no-op; a hidden or absent one is
            // passed on, possibly as null.
            if (existingFragment.isVisible) {
                return
            }
        }
        // runOnUiThread runs the task at once on the main thread and queues it from any other
        // thread.
        runOnUiThread(FragmentTransitionTask(this, existingFragment, fragment))
    }

    open fun findFragmentByTag(tag: String): BaseViewFragment? {
        // Fragments that are not BaseViewFragment map to null and never match; the first match in
        // manager order wins.
        return fragmentManagerLazy.fragments.map { it as? BaseViewFragment }.find {
            it?.viewTag == tag
        }
    }

    open fun removeFragment(tag: String): BaseViewFragment? {
        val view = findFragmentByTag(tag) ?: return null
        val transaction = fragmentManagerLazy.beginTransaction()

        // The enter animation is 0 because only the leaving fragment animates; other transitions
        // remove with no animation.
        when (view.transition) {
            NATransition.leftToRight -> transaction.setCustomAnimations(
                0,
                R.anim.push_left_out
            )
            NATransition.bottomToTop -> transaction.setCustomAnimations(
                0,
                R.anim.slide_out_down
            )
            // fade transition
            NATransition.fadeIn -> transaction.setTransition(4099)
            else -> {}
        }

        transaction.remove(view)
        // commit is asynchronous, so the returned fragment may still be attached when the caller
        // gets it.
        transaction.commit()

        return view
    }

    /**
     * Shows a dialog with one OK button that runs runnable; it is not cancelable by default. Any
     * exception is printed and swallowed, so the caller gets no signal.
     */
    fun showAlert(title: String = "", message: String, runnable: Runnable? = null, cancelable: Boolean = false) {
         try {
             val dialog: AlertDialog = NewAlertDialogBuilder(this)
                 .setTitle(title)
                 .setMessage(message)
                 .setPositiveButton(R.string.Ok) { _, _ -> runnable?.run() }
                 .setCancelable(cancelable)
                 .create()

             dialog.show()
         } catch (ex: Exception) {
             ex.printStackTrace()
         }
    }

    override fun onResume() {
        super.onResume()

        // In dev mode each resume logs the current fragments and back stack.
        if (NAProperties.isDevMode) {
            MainViewManager.logFragments()
            MainViewManager.logBackStack()
        }
    }
}
