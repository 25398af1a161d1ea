/*
 * Ends sessions in several ways and brings the app back to a login screen. logout restarts the
 * main activity in a cleared task, while serverLogoutForTimeout and the removeSession callback add
 * a LoginFragment through MainViewManager. removeSession clears the stored tokens and waits for
 * cookie removal to finish. UnregisterPushCallback then cancels push state, jobs and notifications
 * and resets the login properties. showAlert shows a one-button alert.
 */
package app.util3

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import app.login.LoginFragment
import app.login.MainViewManager
import app.menu.ThemedAlertBuilder
import app.push.LogoutListener
import app.push.PushNotificationHelper
import app.webview2.CallbackDispatcher
import com.google.firebase.iid.FirebaseInstanceId
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.main.NAMainViewController
import app.util3.SessionCookies.SessionCallback

object SessionManager
{
    @JvmStatic
    fun logout(flag: Boolean) {
        NAProperties.shared
        NAProperties.login = false
        if (flag) {
            NAProperties.shared
            NAProperties.setUserId("")
            NAProperties.shared
            NAProperties.setPassword("")
            NAProperties.shared
            NAProperties.autoLogin = false
        }

        MainViewManager.getInstance().postMainTask()

        val goToLoginIntent = Intent(
                MainViewManager.mainController,
                NAMainViewController::class.java!!
        )
        // CLEAR_TASK with NEW_TASK drops every activity in the task, so the main activity starts
        // with no back stack.
        goToLoginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        MainViewManager.mainController.startActivity(goToLoginIntent) //로그인화면으로 이동
        MainViewManager.mainController.overridePendingTransition(0, 0) //로그인화면 전환시 애니메이션 없음
    }

    @JvmStatic
    fun serverLogoutForTimeout(code: Int, message: String?) {
        FileLogger.writeLog(
            31,
            "serverLogoutForSessionTimeout"
        )
        // Codes 1, 2 and 6 get their own log label; the code itself is passed unchanged to
        // LoginFragment below.
        if (code == 1) {
            FileLogger.writeLog(
                31,
                "GW_SESSION_TIMEOUT"
            )
        } else if (code == 2) {
            FileLogger.writeLog(
                31,
                "APP_SESSION_TIMEOUT"
            )
        } else if (code == 6) {
            FileLogger.writeLog(
                31,
                "GW_MOBILE_JWT_ERROR"
            )
        } else {
            FileLogger.writeLog(
                31,
                "default"
            )
        }

        FileLogger.writeLog(
                31,
                "로그인 화면으로 이동"
        )
        NAProperties.shared
        // Only login and autoLogin change here, and saveLoginInfo is not called, unlike in
        // UnregisterPushCallback.
        NAProperties.login = false
        NAProperties.autoLogin = false

        MainViewManager.getInstance().postMainTask()

        MainViewManager.addView(
                LoginFragment.newInstance(
                        true,
                        code,
                        message
                )
        )
    }

    @JvmStatic
    fun showAlert(
        activity: Activity,
        title: String?,
        message: String?,
        runnable: Runnable? = null,
        cancelable: Boolean = true
    ) {
        try {
            // A finishing activity gets no dialog; any failure while building or showing it is
            // printed and ignored.
            if (!activity.isFinishing) {
                ThemedAlertBuilder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(
                        R.string.Ok,
                        RunnableDialogClickListener(runnable, 0)
                    )
                    .setCancelable(cancelable)
                    .create()
                    .show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun removeSession(
        activity: Activity,
        flag: Boolean
    ) {
        FileLogger.writeLog(
                31,
                "AccessTokenManager removeSessionInfo"
        )
        // The stored id and token are cleared first, so getCookies falls back to the WebView
        // store. The rest of the cleanup waits for removeSessionCookies to finish and runs in
        // UnregisterPushCallback.onDone.
        NAProperties.JSESSOINID = ""
        NAProperties.accessToken = ""
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeSessionCookies(
                CallbackDispatcher(
                        UnregisterPushCallback(
                                activity,
                                flag
                        )
                )
        )
    }

    // Runs after removeSessionCookies completes, wrapped in CallbackDispatcher; flag is forwarded
    // to LoginFragment.newInstance.
    internal class UnregisterPushCallback(
            private val activity: Activity,
            private val flag: Boolean
    ) : SessionCallback {
        override fun onDone() {
            FileLogger.writeLog(
                    4,
                    "unregisterPush()"
            )

            // Domain and empId are read now and handed to LogoutListener, which runs only once the
            // asynchronous instance id lookup succeeds.
            val domain: String = ConstDefine.mobileDomain
            NAProperties.shared
            val empId: String = NAProperties.empId
            val task = FirebaseInstanceId.getInstance().instanceId
            task.addOnSuccessListener(LogoutListener(domain, empId, 1))

            NAProperties.shared
            NAProperties.registeredFcmToken = false
            PushNotificationHelper.getInstance(activity).cancelAuthNotification()

            val context: Context = activity.getApplicationContext()
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Cancels the scheduled job with id 100 and the silent notification through the
            // application context rather than the activity.
            scheduler.cancel(100)
            PushNotificationHelper.getInstance(context).cancelSilentNotification()

            SharedDataCollector.getInstance().handled = false
            NADataStore.shared.fcmPushData = null
            NAProperties.shared
            NAProperties.prevLoginDomain = ""
            NAProperties.prevLoginEmpId = ""

            NAProperties.login = false
            NAProperties.autoLogin = false
            NAProperties.autoLoginFido = false

            // fidoSelectInit is reset to 0 only when FIDO auth is on and the value is above -1, so
            // -1 is kept; e.g. 2 becomes 0.
            if(NAProperties.fidoAuthYN) {
                if(NAProperties.fidoSelectInit > -1) {
                    NAProperties.fidoSelectInit = 0
                }
            }

            // Saving comes after every property change, so the cleared flags are written together
            // before the login view is added.
            NAProperties.saveLoginInfo()
            MainViewManager.getInstance().postMainTask()
            MainViewManager.addView(
                    LoginFragment.newInstance(
                            flag,
                            0
                    )
            )
        }
    }
}
