/*
 * Broadcasts a badge count naming the app's launcher activity through BadgeBroadcaster, then
 * records the count in currentCount; a package with no launch intent throws BadgeException before
 * anything is sent.
 */
package app.badge

import android.content.Context
import android.content.Intent
import app.util.badge.BadgeBroadcaster

/**
 * Launcher icon badge: keeps the last count and broadcasts it to the launcher.
 */
object BadgeCounter {

    @JvmStatic
    var currentCount = 0
        private set

    @JvmStatic
    @Throws(BadgeException::class)
    fun setCount(context: Context, count: Int) {
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component
            ?: throw BadgeException("no launcher activity for " + context.packageName)
        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
        intent.putExtra("badge_count", count)
        intent.putExtra("badge_count_package_name", context.packageName)
        intent.putExtra("badge_count_class_name", launcher.className)
        BadgeBroadcaster.sendBadge(context, intent)
        // Set only after sendBadge returns, so an exception thrown by the broadcast leaves the
        // previous count in place.
        currentCount = count
    }
}
