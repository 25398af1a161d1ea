package app.push

import android.app.ActivityManager
import android.os.Process
import com.cyvotec.gwoneui.push.NAFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays Firebase's part in the push tests: builds the data message and hands it to the app's service. */
object Pushes {
    /** The helper keeps the context it was first made with; each test has a new application. */
    fun reset() {
        PushNotificationHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** The app's process as the system lists it: in the foreground or in the background. */
    fun inBackground(background: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        val info = ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), arrayOf(app.packageName))
        info.importance = if (background) ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        else ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
    }

    /** The customData the groupware push server sends. */
    fun message(type: String, url: String, title: String = "Title $type", badge: Int = 1): JSONObject =
        JSONObject().put("push_mode", "1").put("sender_name", "Lee Jiwon").put("sender_position", "Manager")
            .put("sender_empid", "E2002").put("push_type", type).put("url", url).put("silentmsg_yn", "N")
            .put("notification", JSONObject().put("title", title).put("body", "Body of $type").put("badge", badge))

    fun service(): NAFirebaseMessagingService =
        Robolectric.buildService(NAFirebaseMessagingService::class.java).create().get()

    fun receive(messageId: String, customData: JSONObject) {
        service().onMessageReceived(
            RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId(messageId)
                .addData("customData", customData.toString()).build(),
        )
    }
}
