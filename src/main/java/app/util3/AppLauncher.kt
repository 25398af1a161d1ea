/*
 * Starts other apps and store pages, and reads the activity manager's view of running processes
 * and tasks. openApp uses a package's launch intent when one exists and otherwise opens that
 * package's store details page. openMarketSearch opens a store search. isAppInBackground and
 * isTopActivity only read state and report it. Each method keeps no state of its own and works
 * through the caller's Context.
 */
package app.util3

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.cyvotec.gwoneui.datastore.ConstDefine

object AppLauncher {

    @JvmStatic
    fun openApp(context: Context, packagename: String) {
        // Stays 0 when packagename is not in packageNameList; the store page still opens for
        // packagename itself.
        var appidx = 0
        val packageNameList: ArrayList<String> = ConstDefine.MobileApp.packageNameList
        // Linear search where the first matching index wins; appidx is used only in the log line
        // of the store branch.
        for (i in packageNameList.indices) {
            if (packageNameList[i] == packagename) {
                appidx = i
                break
            }
        }

        // Null when the package is not installed or has no launcher activity, which sends control
        // to the store branch.
        val intent = context.packageManager.getLaunchIntentForPackage(packagename)
        if (intent != null) {
            val activityManager = context.getSystemService(
                    Context.ACTIVITY_SERVICE
            ) as ActivityManager
            val procInfos = activityManager.runningAppProcesses
            var isRunning = false

            // Only a process whose name equals the package name makes the app count as running.
            for (i in procInfos.indices) {
                if (procInfos[i].processName == packagename) {
                    isRunning = true
                    break
                }
            }

            // A running app gets BROUGHT_TO_FRONT; otherwise NEW_TASK starts it in a fresh task.
            if (isRunning) {
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            context.startActivity(intent)
        } else {
            FileLogger.writeLog(
                31,
                "intent == null "
            )
            FileLogger.writeLog(
                31,
                "goToMarket appidx $appidx"
            )
            val uri = Uri.parse("market://details?id=" + packagename)
            val marketIntent = Intent(Intent.ACTION_VIEW, uri)
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Opens the store only if some activity handles the market URI; when none does, the
            // method returns with no feedback.
            if (marketIntent!!.resolveActivity(context.packageManager) != null) {
                context.startActivity(marketIntent)
            }
        }
    }

    @JvmStatic
    fun openMarketSearch(context: Context, word: String) {
        val uri = Uri.parse("market://search?q=" + word)
        val intent = Intent(
            Intent.ACTION_VIEW,
            uri
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Unlike openApp, this path does not check resolveActivity and relies on catching
        // ActivityNotFoundException instead.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            FileLogger.writeLog(
                31,
                e.toString()
            )
        }
    }

    @JvmStatic
    fun isAppInBackground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager


        val runningProcesses = activityManager.runningAppProcesses

        // Returns false as soon as any process whose package list holds this package is at
        // foreground importance; no match, including an empty list, yields true.
        for (processInfo in runningProcesses) {
            for (activeProcess in processInfo.pkgList) {
                if (activeProcess == context.packageName && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return false
                }
            }
        }

        return true
    }

    @JvmStatic
    fun isTopActivity(context: Context, name: String): Boolean {
        FileLogger.writeLog(
                31,
                "isTopActivity $name"
        )
        try {
            val activityManager =
                    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            // From M on, appTasks lists only this app's tasks; before that getRunningTasks is
            // capped at 10. Both branches compare name case-sensitively with the full class name
            // of each top activity, so a simple class name never matches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (task in activityManager.appTasks) {
                    val cn = task.taskInfo.topActivity!!
                    if (cn.packageName == context.packageName) {
                        val fclass = cn.className
                        if (name.equals(fclass, ignoreCase = false)) return true
                    }
                }
            } else {
                val taskInfo = activityManager.getRunningTasks(10)
                for (task in taskInfo) {
                    val cn = task.topActivity!!
                    if (cn.packageName == context.packageName) {
                        val fclass = cn.className
                        if (name.equals(fclass, ignoreCase = false)) return true
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger.writeLog(
                    31,
                    e.toString()
            )
        }
        return false
    }
}
