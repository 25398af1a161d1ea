/*
 * Turns incoming push payloads, the do-not-disturb schedule and sync failures into Android
 * status-bar notifications. On Android 8.0+ construction creates a settings channel group and four
 * channels, and each show method makes sure its channel exists before posting. handlePushMessage
 * parses the JSON data field into NACustomDataInfo and NAFcmPushData. It then chooses by push
 * type, quiet-time window, device zen mode, login state and foreground state whether to alert in
 * the app, switch fragments, or post a grouped notification plus one group summary. Each show
 * method calls trimNotifications just before notify so the tray stays bounded. The silent flag is
 * refreshed per push and later read by handlePushInApp; the NotificationManager is cached on first
 * use.
 */
package app.push

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.Log
import androidx.core.app.NotificationCompat
import app.badge.BadgeCounter
import app.badge.BadgeException
import app.json.JsonUtils
import app.navigation.FragmentTransitionTask
import app.util3.AppLauncher
import app.util3.FileLogger
import app.webview2.ActionRunnable
import com.google.firebase.messaging.RemoteMessage
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.main.NAMainViewController
import com.cyvotec.gwoneui.push.NACustomDataInfo
import com.cyvotec.gwoneui.push.NAFcmPushData
import com.cyvotec.gwoneui.push.NAFidoAuthBody
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps a Context so getString and getSystemService resolve against it. The companion getInstance
 * keeps one shared instance, so the silent flag and the cached manager persist between pushes.
 */
class PushNotificationHelper(base: Context) : ContextWrapper(base) {
    /**
     * Filled lazily by the notificationManager getter below; stays null until that getter is first
     * read.
     */
    private var cachedNotificationManager: NotificationManager? = null
    // 방해금지 시간 여부 (푸시 수신 시 갱신)
    internal var silent = false

    // 알림 도착 시간(when) 기준 정렬
    var comparator =
        Comparator<StatusBarNotification> { lhs, rhs -> lhs.notification.`when`.compareTo(rhs.notification.`when`) }

    /**
     * The first read looks up the system NotificationManager and stores it. Every later read
     * returns the stored object, so all channel and notify calls go through one manager.
     */
    private val notificationManager: NotificationManager?
        get() {
            if (cachedNotificationManager == null) {
                cachedNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            }
            return cachedNotificationManager
        }

    /**
     * On API 26+ the group is registered before the channels because createSilentSettingChannel
     * assigns SETTING_GROUP_ID to its channel. Creating all channels here means the show methods
     * normally find them already present.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannelGroup(
                NotificationChannelGroup(SETTING_GROUP_ID, getString(R.string.notification_setting_group_name))
            )
            createGroupwareChannel()
            createSilentChannel()
            createSilentSettingChannel()
            createSummaryChannel()
        }
    }

    /**
     * Logs each entry's `when` value with its index under log tag 31, in list order. Called after
     * sorting, so the log reads oldest first; an empty list writes nothing. Returns early below
     * API 23, the same guard that trimNotifications uses.
     */
    private fun logNotificationTimes(list: List<StatusBarNotification>) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        val len = list.size
        for (i in 0 until len) {
            FileLogger.write(31, String.format("[%d] when = %d", i, list[i].notification.`when`))
        }
    }

    /** 알림 개수가 10개 이상이면 그룹별로 가장 오래된 알림 1개 삭제
     *
     *
     * 5000 : 방해금지 설정 알림
     * 4000 : 생체인증 알림
     * 3000 : 동기화 오류 알림
     * 20000 : 쪽지 요약 알림
     * 10000 : 메일 요약 알림
     * 그외 notification_id
     *
     * @param pushType  EML/NOT/SIG/FAU/SETTING/SYNC
     */
    fun trimNotifications(pushType: String) {
        // activeNotifications exists only from API 23, so older devices skip trimming entirely and
        // their tray is never pruned here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        FileLogger.write(31, "checkNotificationCount")
        FileLogger.write(31, "pushType = $pushType")

        // Only notifications whose group key names the email or note group land in these lists.
        // Notifications in any other group, such as the biometric one, still count toward the
        // total but can never be chosen for removal.
        val mailList = ArrayList<StatusBarNotification>()
        val noteList = ArrayList<StatusBarNotification>()
        // Zero means "nothing to cancel"; it is the only value for which the final cancel is
        // skipped.
        var remove_id = 0

        // If the manager cannot be obtained, the method returns quietly instead of throwing.
        val systemService = getSystemService(NOTIFICATION_SERVICE) as NotificationManager? ?: return

        val notifications = systemService.activeNotifications
        val count = notifications.size
        FileLogger.write(31, "count = $count")
        // The count includes every active notification of the app, summaries and the settings
        // notification included. Under 10, no grouping work is done at all.
        if (count < 10) {
            return
        }

        // The summaries (20000, 10000) and the settings notification (5000) are skipped so they
        // are never picked for removal. Id 4000 only ends the method when the incoming push is
        // FAU; for other types it falls through to the group checks.
        for (notification in notifications) {
            // mId == 20000: 쪽지 요약 알림
            if (notification.id == 20000) {
                continue
            }

            // mId == 10000: 메일 요약 알림
            if (notification.id == 10000) {
                continue
            }

            // mId == 5000: 방해금지 설정 알림
            if (notification.id == 5000) {
                continue
            }

            // mId == 4000: 생체인증 알림
            if (notification.id == 4000 && "FAU" == pushType) {
                FileLogger.write(31, "기존 생체인증 알림이 있는 경우는 기존 알림을 업데이트한다")
                // Returning here skips all trimming. The existing biometric notification is left
                // for the caller's following notify with the same id to update, instead of
                // cancelling some other notification to make room.
                return
            }

            // group: key mail
            if (notification.groupKey.contains("com.honorscredit.groupware.KEY_EMAIL")) {
                // The platform's group key for a notification embeds the builder's group name
                // among other parts, so a substring match is used instead of equality.
                mailList.add(notification)
                continue
            }

            // group: key note
            if (notification.groupKey.contains("com.honorscredit.groupware.KEY_NOTE")) {
                noteList.add(notification)
                continue
            }
        }

        // The comparator orders by `when` ascending, so index 0 of each list holds the oldest.
        Collections.sort(mailList, comparator)
        Collections.sort(noteList, comparator)

        FileLogger.write(31, "mailList\n")
        logNotificationTimes(mailList)
        FileLogger.write(31, "noteList\n")
        logNotificationTimes(noteList)

        //remove_id = 정렬된 첫번째 notification_id 를 삭제함
        if (pushType == "EML" && mailList.size >= 10) {
            //메일 알림 갯수 삭제(10개 이상일 경우)
            remove_id = mailList[0].id
        } else if ((pushType == "NOT" || pushType == "SIG") && noteList.size >= 10) {
            //쪽지&전자결재 알림 갯수 삭제(10개 이상일 경우)
            remove_id = noteList[0].id
        } else {
            //모든 알림 갯수 삭제
            if (count >= 24) {
                // Only reached when the push-type rule above did not fire. Example: pushType "NOT"
                // with 8 notes, 15 mails and 30 active in total goes here; 30 >= 24 and 15 >= 8,
                // so the oldest mail is cancelled. On a tie the mail list wins. With a total
                // between 10 and 23 and the type's own list under 10, nothing is removed.
                remove_id = if (mailList.size >= noteList.size) {
                    mailList[0].id
                } else {
                    noteList[0].id
                }
            }
        }

        // At most one notification is cancelled per call, so a tray above the thresholds shrinks
        // by only one per new post.
        if (remove_id != 0) {
            systemService.cancel(remove_id)
        }
    }

    /**
     * 쪽지 및 메일 요약 채널생성
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun createSummaryChannel() {
        // Low importance with lights and vibration off, so a summary never alerts on its own.
        // Unlike the other channel creators this one does not look for an existing channel first.
        // The platform treats a repeat create with the same id as an update, so calls from
        // handlePushMessage for every summary do not add channels.
        val mainChannel = NotificationChannel(
            CHANNEL_SUMMARY_MAIN,
            getString(R.string.push_summary_channel_name), NotificationManager.IMPORTANCE_LOW
        )
        mainChannel.enableLights(false)
        mainChannel.enableVibration(false)
        mainChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        mainChannel.setShowBadge(true)

        val manager = notificationManager
        manager!!.createNotificationChannel(mainChannel)
    }

    /**
     * 메일, 쪽지, 생체 등록에 사용하는 Main channel
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun createGroupwareChannel() {
        val manager = notificationManager
        // The channel is created only when absent. Settings the user later changes in system
        // settings are therefore not overwritten, and edits to importance, lights or vibration
        // here reach only fresh installs.
        val channel = manager!!.getNotificationChannel(CHANNEL_ID_MAIN)
        if (channel == null) {
            // 일반 알림
            val mainChannel = NotificationChannel(
                CHANNEL_ID_MAIN,
                getString(R.string.notification_groupware_channel_name), NotificationManager.IMPORTANCE_HIGH
            )
            // High importance plus lights, vibration and badge make this the alerting channel. It
            // is used for normal pushes, the sync error, and biometric pushes even during quiet
            // hours.
            mainChannel.enableLights(true)
            mainChannel.enableVibration(true) // 알림 폰 진동 켜기
            mainChannel.lightColor = Color.GREEN
            mainChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            mainChannel.setShowBadge(true) // 앱아이콘 뱃지 표시
            mainChannel.description = getString(R.string.notification_normal_desc) + getString(R.string.notification_default_desc)

            manager.createNotificationChannel(mainChannel)
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun createSilentChannel() {
        val manager = notificationManager
        // Used for pushes that arrive inside the quiet-time window. Its low importance posts them
        // without sound or heads-up display, while the badge is still shown.
        val lowChannel = manager!!
            .getNotificationChannel(CHANNEL_ID_SILENT)
        if (lowChannel != null) {
            return
        }
        // Built only when the lookup above found nothing, so an existing channel keeps whatever
        // the user set.
        val mainChannel = NotificationChannel(
            CHANNEL_ID_SILENT,
            getString(R.string.notification_groupware_no_disturbance_channel_name), NotificationManager.IMPORTANCE_LOW
        )
        mainChannel.enableLights(false)
        mainChannel.enableVibration(false)
        mainChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        mainChannel.setShowBadge(true)
        mainChannel.description = getString(R.string.notification_no_disturbance_desc) + getString(R.string.notification_default_desc)

        manager!!.createNotificationChannel(mainChannel)
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun createSilentSettingChannel() {
        // Backs the persistent do-not-disturb settings notification; same create-only-if-absent
        // rule as the other channels.
        val channel =
            notificationManager!!.getNotificationChannel(CHANNEL_ID_SILENT_SETTING)
        if (channel != null) {
            return
        }

        val mainChannel = NotificationChannel(
            CHANNEL_ID_SILENT_SETTING,
            getString(R.string.notification_no_disturbance_setting_channel_name), NotificationManager.IMPORTANCE_LOW
        )
        mainChannel.enableLights(false)
        mainChannel.enableVibration(false)
        mainChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        // No badge, unlike the push channels, so the always-present settings notification does not
        // add to the app icon count.
        mainChannel.setShowBadge(false)
        // Places the channel under the group registered in init; the group must already exist.
        mainChannel.group = SETTING_GROUP_ID
        mainChannel.description =
            getString(R.string.notification_no_disturbance_setting_desc) + getString(R.string.notification_default_desc)

        notificationManager!!.createNotificationChannel(mainChannel)
    }

    /**
     * 방해금지설정 시 무조건 노티피케이션의 값을 업데이트 한다.
     */
    fun showSilentSettingNotification() {
        // Reposted every time it is called, so a changed schedule in NAProperties replaces the old
        // text under the same id.
        FileLogger.write(31, "notifySilentSetting()")

        val startDate = PushScheduler.formatTimeAmPm(NAProperties.startDate)
        val endDate = PushScheduler.formatTimeAmPm(NAProperties.endDate)
        val title = getString(R.string.config_no_disturbance)
        val mContentText = String.format("%s ~ %s", startDate, endDate)
        // Weekday names for the repeat days come from PushScheduler; an empty result drops the day
        // line below.
        val mInboxStyle = PushScheduler.getWeekdayNames(this, NAProperties.weekDaySettingData)

        val builder = SpannableStringBuilder()
        // The first label begins at offset 0 of the empty builder, so its bold span is simply [0,
        // label length).
        val start = 0

        // time : hh:mm ~ hh:mm
        var token = getString(R.string.config_time)
        var end = token.length
        builder.append(token)
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later from inheriting the bold style, so
        // only the label is bold and the " : value" part is plain.
        builder.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        token = " : $mContentText"
        builder.append(token)

        // The day line is added only when getWeekdayNames returned non-empty text.
        if (!TextUtils.isEmpty(mInboxStyle)) {
            token = getString(R.string.config_day)
            builder.append("\n")
            builder.append(token)
            // Later spans are placed by measuring back from the current end. Example: a
            // 3-character label appended when the builder reaches 40 characters gets the span [37,
            // 40).
            builder.setSpan(StyleSpan(Typeface.BOLD), builder.length - token.length, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            token = " : $mInboxStyle"
            builder.append(token)
        }

        // holiday
        val holidaySetting = NAProperties.holidaySetting
        val holidayDate = NAProperties.holidayDate
        val holidayData = NAProperties.holidayResultData

        // The holiday line needs all three values: the setting must be true, and both the stored
        // date and the result data must be non-empty. It shows a fixed description string, not the
        // stored data itself.
        if (holidaySetting == true && !TextUtils.isEmpty(holidayDate) && !TextUtils.isEmpty(holidayData)) {
            token = getString(R.string.config_holiday)
            val text = getString(R.string.config_holiday_description)

            builder.append("\n")
            builder.append(token)
            builder.setSpan(StyleSpan(Typeface.BOLD), builder.length - token.length, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            token = " : $text"
            builder.append(token)
        }

        // set pending intent
        val mIntent = Intent(applicationContext, NAMainViewController::class.java)
        mIntent.putExtra("NoDisturbance", true)
        // 5000 is both the PendingIntent request code and the notification id. It matches
        // NOTIFICATION_ID_FOR_SILENT used by cancelSilentNotification, and it is the id
        // trimNotifications skips. FLAG_UPDATE_CURRENT lets a repost refresh the intent's extras
        // under the same request code.
        val PENDING_REQUEST_CODE = 5000
        val mPendingIntent = PendingIntent.getActivity(
            applicationContext,
            PENDING_REQUEST_CODE, mIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val manager = notificationManager

        val mBuilder: NotificationCompat.Builder
        // On 8.0+ alerting behaviour comes from the channel; the pre-O branch sets priority on the
        // builder instead because no channel exists there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createSilentSettingChannel()
            mBuilder = NotificationCompat.Builder(applicationContext, CHANNEL_ID_SILENT_SETTING)
            mBuilder.setContentTitle(title)
            // Auto-cancel is off, so tapping opens the main screen with the NoDisturbance extra
            // but leaves the notification in place.
            mBuilder.setAutoCancel(false)
            mBuilder.setContentText(builder)
            val bigViewStyle = NotificationCompat.BigTextStyle()
            bigViewStyle.setBigContentTitle(title)
            bigViewStyle.bigText(builder)
            mBuilder.setStyle(bigViewStyle)
            mBuilder.setSmallIcon(R.drawable.icon_secret_mode)
            mBuilder.setGroup(SETTING_GROUP_ID) //그룹을 설정
            mBuilder.setContentIntent(mPendingIntent)
            mBuilder.setShowWhen(false)
        } else {
            mBuilder = NotificationCompat.Builder(applicationContext)
            mBuilder.setPriority(Notification.PRIORITY_MAX)
            mBuilder.setAutoCancel(false)
            mBuilder.setContentTitle(title)
            mBuilder.setContentText(builder)
            val bigViewStyle = NotificationCompat.BigTextStyle()
            bigViewStyle.setBigContentTitle(title)
            bigViewStyle.bigText(builder)
            mBuilder.setStyle(bigViewStyle)
            mBuilder.setSmallIcon(R.drawable.icon_secret_mode)
            mBuilder.setGroup(SETTING_GROUP_ID) //그룹을 설정
            mBuilder.setContentIntent(mPendingIntent)
            mBuilder.setShowWhen(false)
        }
        val notification = mBuilder.build()
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR // 사용자가 지울 수 없도록 유지

        // With push type "SETTING" only the total-count rule in trimNotifications can apply, so a
        // notification is removed only when 24 or more are active.
        trimNotifications("SETTING")
        // The fixed id means repeated calls replace the single settings notification instead of
        // stacking copies.
        manager!!.notify(PENDING_REQUEST_CODE, notification)
    }

    /**
     * 동기화 오류시 노티피케이션 뜨도록 처리 (백그라운드 상태일 때만)
     */
    fun showSyncErrorNotification() {
        // Nothing is posted while the app is in the foreground; the error is only surfaced this
        // way from the background.
        if (!AppLauncher.isAppInBackground(applicationContext)) {
            return
        }
        val context = applicationContext

        FileLogger.write(4, "MPushUtil showNotification()")

        val currentTime = System.currentTimeMillis()

        val title = getString(R.string.davserver_sync_error_title)
        val body = getString(R.string.davserver_sync_error_content)
        val sender = getString(com.cyvotec.naonpasslib.R.string.app_name)
        // A fixed id, so a second sync failure replaces the first notification rather than adding
        // another.
        val mId = 3000

        val manager = notificationManager
        val mBuilder: NotificationCompat.Builder
        // On 8.0+ vibration, lights and sound come from the main channel. The pre-O branch sets
        // vibration pattern, red LED blinking and the default notification sound explicitly to
        // give a similar alert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createGroupwareChannel()
            mBuilder = NotificationCompat.Builder(applicationContext, CHANNEL_ID_MAIN)
            mBuilder.setContentTitle(title)
            mBuilder.setContentText(body)
            mBuilder.setAutoCancel(true)
            mBuilder.setSmallIcon(R.drawable.ic_launcher)
            mBuilder.setTicker(sender)
            mBuilder.setWhen(currentTime) // 알림 도착 시간 설정
            mBuilder.setColor(-0xb9741e) // 제목 색깔

            val bigViewStyle = NotificationCompat.BigTextStyle()
            bigViewStyle.setBigContentTitle(title)
            bigViewStyle.bigText(body)
            mBuilder.setStyle(bigViewStyle)
        } else {
            mBuilder = NotificationCompat.Builder(context)
            mBuilder.setPriority(Notification.PRIORITY_MAX)
            mBuilder.setAutoCancel(true)
            mBuilder.setSmallIcon(R.drawable.ic_launcher)
            mBuilder.setTicker(sender)
            mBuilder.setContentTitle(title)
            mBuilder.setContentText(body)
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE)
            mBuilder.setWhen(currentTime) // 알림 도착 시간 설정
            mBuilder.setLights(Color.RED, 500, 500) // LED
            mBuilder.setAutoCancel(true)
            mBuilder.setVibrate(longArrayOf(100, 300, 100, 800))

            val bigViewStyle = NotificationCompat.BigTextStyle()
            bigViewStyle.setBigContentTitle(title)
            bigViewStyle.bigText(body)
            mBuilder.setStyle(bigViewStyle)
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            mBuilder.setSound(soundUri)
        }

        // "SYNC" matches neither type-specific rule in trimNotifications, so trimming happens only
        // at 24 or more active notifications.
        trimNotifications("SYNC")
        manager!!.notify(mId, mBuilder.build())
        FileLogger.write(4, ">>> 푸시 알림 생성")
    }

    /**
     * FCM 푸시 메시지 처리
     * 1. 푸시메시지 data 파싱
     * 2. Notification 생성 및 요약 알림 생성
     *
     * @param customData     fcm push 메시지 내용을 담은 data필드의 값 (JSON)
     * @param remoteMessage  수신한 fcm 메시지
     */
    fun handlePushMessage(customData: String, remoteMessage: RemoteMessage) {
        FileLogger.write(4, "MPushUtil processFCMPushMessage()")

        // 1. 파라미터 파싱
        FileLogger.write(4, "NAPushManager parsePushData()")
        // authBody stays in its default state unless the payload carries a fido_auth_body string.
        val info = NACustomDataInfo()
        val authBody = NAFidoAuthBody()
        // JSONObject throws JSONException for malformed input, which leaves this method before
        // anything is shown.
        val json = JSONObject(customData)
        val pushMode = JsonUtils.getString(json, "push_mode")
        val senderName = JsonUtils.getString(json, "sender_name")
        val senderPosition = JsonUtils.getString(json, "sender_position")
        val senderEmpId = JsonUtils.getString(json, "sender_empid")
        val parsedPushType = JsonUtils.getString(json, "push_type")
        val rawUrl = JsonUtils.getString(json, "url")
        val silentMsgYn = JsonUtils.getString(json, "silentmsg_yn")
        val url = PushManager.toAbsoluteUrl(rawUrl)
        val fidoAuthBody = JsonUtils.getString(json, "fido_auth_body")
        // The biometric section is nested JSON stored as a string inside the data JSON, so it is
        // parsed as a second object.
        if (!TextUtils.isEmpty(fidoAuthBody)) {
            // 1.1 생체인증 관련 Response JSON 파싱
            val authJson = JSONObject(fidoAuthBody)
            val result = JsonUtils.getString(authJson, "result")
            val resultMsg = JsonUtils.getString(authJson, "resultMsg")
            val loginIdType = JsonUtils.getString(authJson, "loginIdType")
            val empId = JsonUtils.getString(authJson, "empId")
            val appId = JsonUtils.getString(authJson, "appID")
            val cmpId = JsonUtils.getString(authJson, "cmpId")
            val deptId = JsonUtils.getString(authJson, "deptId")
            val userId = JsonUtils.getString(authJson, "userId")
            val token = JsonUtils.getString(authJson, "token")
            val policy = JsonUtils.getJSONObject(authJson, "policy")
            val accepted = JsonUtils.getJSONArray(policy, "accepted")
            val disallowed = JsonUtils.getJSONArray(policy, "disallowed")

            // accepted 항목 중 처음으로 aaIDs 가 있는 항목을 사용
            var aaIDs = JSONArray()
            // Takes aaIDs from the first accepted policy entry that has a non-null value and
            // ignores the rest. Example: accepted = [{}, {"aaIDs":["a","b"]}, {"aaIDs":["c"]}]
            // yields ["a","b"]; with no such entry the list stays empty.
            for (i in 0 until accepted.length()) {
                val item = accepted.getJSONObject(i)
                if (!item.isNull("aaIDs")) {
                    aaIDs = JsonUtils.getJSONArray(item, "aaIDs")
                    break
                }
            }
            FileLogger.write(31, "aaIDs = $aaIDs")

            val aaIdList = ArrayList<String>()
            for (i in 0 until aaIDs.length()) {
                aaIdList.add(aaIDs.getString(i))
            }

            // Both policy arrays are kept as they are under their own keys, so the auth body
            // carries the full policy next to the extracted AAID list.
            val policyMap = HashMap<String, JSONArray>()
            policyMap["accepted"] = accepted
            policyMap["disallowed"] = disallowed
            FileLogger.write(31, "accepted = $accepted")
            FileLogger.write(31, "disallowed = $disallowed")
            FileLogger.write(31, "policyMap = $policyMap")

            // Each value is asserted non-null. A null from JsonUtils.getString for any of these
            // fields makes !! throw NullPointerException, and nothing is posted.
            authBody.result = result!!
            authBody.resultMsg = resultMsg!!
            authBody.loginIdType = loginIdType!!
            authBody.empId = empId!!
            authBody.appId = appId!!
            authBody.cmpId = cmpId!!
            authBody.deptId = deptId!!
            authBody.userId = userId!!
            authBody.token = token!!
            authBody.policy = policyMap
            authBody.acceptedAAIDs = aaIdList.toTypedArray()
        }
        info.pushMode = pushMode!!
        info.pushType = parsedPushType!!
        info.senderName = senderName!!
        info.senderPosition = senderPosition!!
        info.senderEmpId = senderEmpId!!
        info.url = url
        // Only the exact string "Y" marks a silent message; any other value, missing included,
        // counts as a normal one.
        info.silentMsgYn = "Y" == silentMsgYn
        info.fidoAuthBody = authBody

        // Title, body and badge are read from a "notification" object inside the data JSON, not
        // from the RemoteMessage's own notification part.
        val notification = JsonUtils.getJSONObject(json, "notification")
        val notiTitle = JsonUtils.getString(notification, "title")
        val notiBody = JsonUtils.getString(notification, "body")
        val badge = JsonUtils.getInt(notification, "badge")
        info.title = notiTitle!!
        info.body = notiBody!!
        info.badgeCount = badge

        val messageId = remoteMessage.messageId
        // A null FCM message id is stored as "".
        val pushData = NAFcmPushData("", messageId ?: "", remoteMessage.sentTime, notiTitle, notiBody, badge, "", info, false)

        // 2. 푸시 메세지 유형에 따른 처리
        val customInfo = pushData.customData
        val isExistedFidoAgent = NAAppPassManager.getInstance(this).isFidoAvaliable()

        // && binds tighter than ||, so this reads "MSG" || (no biometric agent && biometric push).
        // Type "MSG" is never shown, and biometric pushes are dropped only on devices without the
        // agent. In both cases the badge is not updated either, because the return comes first.
        if ("MSG" == customInfo.pushType || !isExistedFidoAgent && customInfo.isFidoPush) {
            FileLogger.write(31, "생체인증 미지원 단말인 경우 FAU 메세지는 알림하지 않음.")
            return
        }

        // 3. 푸시 메세지 유형에 따른 처리
        FileLogger.write(4, "MPushUtil processShowNotification()")

        val context = applicationContext
        val gPushData = pushData.customData
        var sender: String? = ""
        // A prebuilt name-and-position string wins; otherwise name and position are joined with
        // one space. That gives a lone " " when both are empty.
        if (!gPushData.senderNameAndPosition.isEmpty()) {
            sender = gPushData.senderNameAndPosition
        } else {
            sender = gPushData.senderName + " " + gPushData.senderPosition
        }
        val pushType = gPushData.pushType
        var title = gPushData.title
        // contentText starts as the title and is used as the ticker. It becomes the body only when
        // the title is empty, so a titleless push shows the app name as title and the body as
        // ticker.
        var contentText = gPushData.title
        val body = gPushData.body
        val isSilentMsg = gPushData.silentMsgYn
        val isFidoPush = gPushData.isFidoPush //포그라운드시 자동으로 처리함. (UI가 없음)
        // Refreshed on every push. It selects the quiet-time notification branch below and is read
        // later by handlePushInApp to mute the in-app sound.
        silent = PushScheduler.isQuietTime()
        // Pushes use the message id's hash (the id PushNotificationDialog cancels for SIG), so
        // distinct messages normally stack. A null message id becomes "", whose hash is 0.
        var mId = pushData.gcmMessageId.hashCode()

        // 3.1 제목이 없으면 앱 이름을 제목으로 사용
        if (title.length == 0) {
            title = context.getString(com.cyvotec.naonpasslib.R.string.app_name)
            contentText = body
        }

        // 3.2 뱃지처리
        val badgeCount = gPushData.badgeCount
        val cbadgeCount = BadgeCounter.currentCount
        // The badge count from the payload is applied before the silent-message check, so even
        // pushes that post nothing update the icon badge. A BadgeException is only logged, and
        // only when DEBUG logging is on for the tag.
        try {
            BadgeCounter.setCount(context, badgeCount)
        } catch (ex: BadgeException) {
            if (Log.isLoggable("ShortcutBadger", Log.DEBUG)) {
                Log.d(
                    "ShortcutBadger",
                    "Unable to execute badge",
                    ex
                )
            }
        }

        // 3.3 알림 메세지 생성
        if (isSilentMsg) {
            // 알림 생성 취소함.
            FileLogger.write(4, ">>> silentmsg_yn \t알림 생성 취소")
        } else {
            // 3.3.1 방해금지 시간이 아니고 단말이 방해금지(zen) 모드가 아닐 때만 수신 처리 실행
            if (!silent) {
                // Both the app's quiet window and the device's system do-not-disturb mode must be
                // off before ActionRunnable is posted to the main thread.
                var isZenMode: Boolean
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        // Any non-zero "zen_mode" value counts as do-not-disturb. If reading the
                        // setting throws, zen mode is treated as off.
                        val zenMode = Settings.Global.getInt(contentResolver, "zen_mode")
                        FileLogger.write(31, "zenMode = $zenMode")
                        isZenMode = zenMode != 0
                    } catch (e: Exception) {
                        FileLogger.write(31, e.toString())
                        isZenMode = false
                    }
                } else {
                    isZenMode = false
                }
                if (!isZenMode) {
                    Handler(Looper.getMainLooper()).post(ActionRunnable(context))
                }
            }

            // PC인증이 포그라운드 상태에서 발생되는 경우 즉시 호출한다.
            if (isFidoPush && !AppLauncher.isAppInBackground(context)) {
                FileLogger.write(31, "PC인증이 포그라운드 상태에서 발생되는 경우 즉시 호출한다.")
                // A biometric push in the foreground goes straight to the main controller. No
                // notification is posted, so neither the trimming nor the summary steps below run
                // for it.
                NAMainViewController.current.pushMsgReceived(pushData)
            } else {
                // 3.3.2 현재 로그인 상태인 경우에만 처리
                if (NAProperties.isLogin && !AppLauncher.isAppInBackground(context)) {
                    // 3.3.2.1 (포그라운드) 프래그먼트 전환
                    Handler(Looper.getMainLooper()).postDelayed(
                        FragmentTransitionTask(
                            this,
                            context,
                            pushData
                        ), 100
                    )
                }

                // 3.4 Notification 설정
                if (isFidoPush || pushType == "SIG" || AppLauncher.isAppInBackground(context)) {
                    // Reached for a biometric push (which here means the app was in the background
                    // at the check above), for "SIG" in any app state, and for every type while in
                    // the background. A foreground mail or note push for a logged-in user only
                    // gets the delayed fragment switch.
                    FileLogger.write(4, "MPushUtil showNotification()")

                    if (isFidoPush) {
                        // The biometric notification uses the fixed id 4000 that trimNotifications
                        // and cancelAuthNotification refer to, so a newer one replaces the old
                        // instead of stacking.
                        mId = 4000
                    }
                    val mIntent = Intent(context, NAMainViewController::class.java)
                    mIntent.putExtra("pushData", pushData)
                    // The PendingIntent request code follows the notification id, so distinct
                    // messages keep separate intents. For the shared id 4000, FLAG_UPDATE_CURRENT
                    // puts the newest pushData into the existing intent.
                    val mPendingIntent =
                        PendingIntent.getActivity(context, mId, mIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                    //알림 아이콘
                    var mipmapIcon: Int
                    // A biometric push takes its icon regardless of type; unknown types fall back
                    // to the note icon.
                    if (isFidoPush) {
                        mipmapIcon = R.drawable.icon_push_bio
                    } else if (pushType == "NOT") {
                        mipmapIcon = R.drawable.icon_push_not
                    } else if (pushType == "EML") {
                        mipmapIcon = R.drawable.icon_push_mail
                    } else if (pushType == "SIG") {
                        mipmapIcon = R.drawable.icon_push_signature
                    } else {
                        // 예외적인 경우 쪽지 알림으로 처리
                        mipmapIcon = R.drawable.icon_push_not
                    }

                    val currentTime = System.currentTimeMillis()

                    // The quiet-time branch applies only to non-biometric pushes, so biometric
                    // requests always alert through the main channel. Quiet notifications prefix
                    // the title with the no-disturbance text. On pre-O they set no sound,
                    // vibration or lights, and on 8.0+ they use the low-importance channel.
                    if (!isFidoPush && silent) {
                        FileLogger.write(31, "notifySilent")
                        val manager = notificationManager
                        val noDisturbText = getString(R.string.config_no_disturbance_text)
                        val mBuilder: NotificationCompat.Builder
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            createSilentChannel()
                            mBuilder = NotificationCompat.Builder(applicationContext, CHANNEL_ID_SILENT)
                            mBuilder.setAutoCancel(true)
                            mBuilder.setSmallIcon(mipmapIcon)
                            mBuilder.setTicker(contentText)
                            mBuilder.setContentTitle(noDisturbText + title)
                            mBuilder.setContentText(body)
                            mBuilder.setSubText(sender)
                            mBuilder.setWhen(currentTime) // 알림 도착 시간 설정
                            mBuilder.setColor(-0xb9741e) // 제목 색깔

                            val bigViewStyle = NotificationCompat.BigTextStyle()
                            bigViewStyle.setBigContentTitle(noDisturbText + title)
                            bigViewStyle.bigText(body)
                            mBuilder.setStyle(bigViewStyle)
                        } else {
                            mBuilder = NotificationCompat.Builder(context)
                            mBuilder.setPriority(Notification.PRIORITY_MAX)
                            mBuilder.setAutoCancel(true)
                            mBuilder.setSmallIcon(mipmapIcon)
                            mBuilder.setTicker(contentText)
                            mBuilder.setContentTitle(noDisturbText + title)
                            mBuilder.setContentText(body)
                            mBuilder.setSubText(sender)
                            mBuilder.setWhen(currentTime) // 알림 도착 시간 설정

                            val bigViewStyle = NotificationCompat.BigTextStyle()
                            bigViewStyle.setBigContentTitle(noDisturbText + title)
                            bigViewStyle.bigText(body)
                            mBuilder.setStyle(bigViewStyle)
                        }
                        // 요약 알림과 그룹을 연결(같은 그룹키)
                        if (isFidoPush) {
                            // These group keys are the same strings that trimNotifications matches
                            // and that the summary below uses as GROUP_KEY. The email or note
                            // child then bundles under its summary, while the biometric group has
                            // no summary.
                            mBuilder.setGroup("com.honorscredit.groupware.KEY_BIO")
                        } else if (pushType == "EML") {
                            mBuilder.setGroup("com.honorscredit.groupware.KEY_EMAIL")
                        } else {
                            mBuilder.setGroup("com.honorscredit.groupware.KEY_NOTE")
                        }
                        mBuilder.setContentIntent(mPendingIntent)
                        // Trimming runs before notify, so the new notification is not counted and
                        // cannot be the one cancelled.
                        trimNotifications(pushType)
                        manager!!.notify(mId, mBuilder.build())
                    } else {
                        FileLogger.write(31, "notify")
                        val manager = notificationManager
                        val mBuilder: NotificationCompat.Builder
                        // 알림 표시 작업 - Android 8.0 이상은 별도 채널 생성 작업 필요
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Re-checks the main channel before use. If the channel already
                            // exists, for example because the user changed it, it is left as is.
                            createGroupwareChannel()

                            mBuilder = NotificationCompat.Builder(applicationContext, CHANNEL_ID_MAIN)
                            mBuilder.setAutoCancel(true)
                            mBuilder.setSmallIcon(mipmapIcon)
                            mBuilder.setTicker(contentText)
                            mBuilder.setContentTitle(title)
                            mBuilder.setContentText(body)
                            mBuilder.setSubText(sender)
                            mBuilder.setWhen(currentTime) // 알림 도착 시간 설정
                            mBuilder.setColor(-0xb9741e) // 제목 색깔
                            val bigViewStyle = NotificationCompat.BigTextStyle()
                            bigViewStyle.setBigContentTitle(title)
                            bigViewStyle.bigText(body)
                            mBuilder.setStyle(bigViewStyle)
                        } else {
                            // Pre-O has no channels, so priority, vibration, lights and sound are
                            // set on each notification here.
                            mBuilder = NotificationCompat.Builder(context)
                            mBuilder.setPriority(Notification.PRIORITY_MAX)
                            mBuilder.setAutoCancel(true)
                            mBuilder.setSmallIcon(mipmapIcon)
                            mBuilder.setTicker(contentText)
                            mBuilder.setContentTitle(title)
                            mBuilder.setContentText(body)
                            mBuilder.setSubText(sender)
                            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE)
                            mBuilder.setWhen(currentTime) // 알림 도착 시간 설정
                            mBuilder.setLights(Color.RED, 500, 500) // LED
                            mBuilder.setVibrate(longArrayOf(100, 300, 100, 800))

                            val bigViewStyle = NotificationCompat.BigTextStyle()
                            bigViewStyle.setBigContentTitle(title)
                            bigViewStyle.bigText(body)
                            mBuilder.setStyle(bigViewStyle)

                            // 사운드
                            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                            // Sound is set only in this pre-O normal branch; the quiet-time pre-O
                            // branch leaves it out.
                            mBuilder.setSound(soundUri)
                        } //end-if
                        // 요약 알림과 그룹을 연결(같은 그룹키)
                        if (isFidoPush) {
                            mBuilder.setGroup("com.honorscredit.groupware.KEY_BIO")
                        } else if (pushType == "EML") {
                            mBuilder.setGroup("com.honorscredit.groupware.KEY_EMAIL")
                        } else {
                            mBuilder.setGroup("com.honorscredit.groupware.KEY_NOTE")
                        }
                        mBuilder.setContentIntent(mPendingIntent)
                        trimNotifications(pushType)
                        manager!!.notify(mId, mBuilder.build())
                    } //end-if
                    FileLogger.write(4, ">>> 푸시 알림 생성")

                    // 생체인증 푸시는 요약알림이 필요없다.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Group summaries are built only on API 24+, and never for biometric
                        // pushes.
                        if (!isFidoPush) {
                            // 요약 알림 생성
                            val summaryPush = pushData.copy()
                            val summaryData = summaryPush.customData
                            val icon: Int
                            // Only "EML" gets the mail summary. Every other non-biometric type,
                            // "SIG" and unknown ones included, is filed under the note summary.
                            if (pushType == "EML") {
                                icon = R.drawable.icon_push_mail
                            } else {
                                icon = R.drawable.icon_push_not
                            }
                            val NOTIFICATION_ID: Int
                            val contentTitle: String
                            val summaryUrl: String
                            val GROUP_KEY: String
                            if (pushType == "EML") {
                                // 10000 and 20000 are the summary ids that trimNotifications
                                // always skips, so a summary is never trimmed away.
                                NOTIFICATION_ID = 10000
                                contentTitle = getString(R.string.notification_summary_mail)
                                summaryUrl = PushManager.toAbsoluteUrl(ConstDefine.URL_MAIL_LIST)
                                GROUP_KEY = "com.honorscredit.groupware.KEY_EMAIL"
                            } else {
                                contentTitle = getString(R.string.notification_summary_note)
                                summaryUrl = PushManager.toAbsoluteUrl(ConstDefine.URL_NOTE_LIST)
                                GROUP_KEY = "com.honorscredit.groupware.KEY_NOTE"
                                NOTIFICATION_ID = 20000
                            }

                            val manager =
                                context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                            val activeNotifications = manager.activeNotifications
                            // If the summary for this group is already active, the method returns;
                            // this is the last step, so nothing else is skipped. The existing
                            // summary keeps its original intent and URL.
                            for (active in activeNotifications) {
                                if (active.id == NOTIFICATION_ID) {
                                    FileLogger.write(31, "요약 알림을 만들 필요 없음")
                                    return
                                }
                            }

                            // 요약 알림 터치 시 목록 URL 로 이동하도록 푸시데이터에 주입
                            val intent: Intent
                            // A non-empty list URL is written into the summary's push data so
                            // tapping the summary opens the mail or note list. Otherwise the
                            // summary just launches the main screen with no push extra.
                            if (!TextUtils.isEmpty(summaryUrl)) {
                                summaryData.url = summaryUrl
                                FileLogger.write(31, "요약 url = " + summaryData.url)
                                intent = Intent(context, NAMainViewController::class.java)
                                intent.putExtra("pushData", summaryPush)
                            } else {
                                intent = Intent(context, NAMainViewController::class.java)
                            }
                            // The summary's own id is used as request code, keeping its intent
                            // separate from the per-message intents posted above.
                            val pendingIntent = PendingIntent.getActivity(
                                context,
                                NOTIFICATION_ID,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )

                            val builder: NotificationCompat.Builder
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                createSummaryChannel()
                                builder = NotificationCompat.Builder(applicationContext, CHANNEL_SUMMARY_MAIN)
                                builder.setAutoCancel(true)
                                builder.setSmallIcon(icon)
                                builder.setSubText(contentTitle)
                                builder.setColor(-0xb9741e) // 제목 색깔
                                // setGroupSummary with the same GROUP_KEY as the children makes
                                // the system show this notification as the header of the bundle.
                                // Hiding the time fits a header that stands for several messages.
                                builder.setGroupSummary(true)
                                builder.setGroup(GROUP_KEY)
                                builder.setShowWhen(false)
                            } else {
                                builder = NotificationCompat.Builder(context)
                                builder.setPriority(Notification.PRIORITY_DEFAULT)
                                builder.setAutoCancel(true)
                                builder.setSmallIcon(icon)
                                builder.setSubText(contentTitle)
                                builder.setGroupSummary(true)
                                builder.setGroup(GROUP_KEY)
                                builder.setShowWhen(false)
                            }
                            builder.setContentIntent(pendingIntent)
                            manager.notify(NOTIFICATION_ID, builder.build())
                            FileLogger.write(31, "요약 알림 출시~~~~ $NOTIFICATION_ID")
                        } else {
                            FileLogger.write(31, "생체인증 알림은 요약알림이 필요 없음")
                        }
                    }
                }
            }
        }
    }

    /**
     * 생체인증 알림을 제거한다.
     */
    fun cancelAuthNotification() {
        val manager = notificationManager
        // Removes the notification posted under the fixed biometric id 4000, whether it came from
        // this push path or still sits in the tray.
        manager!!.cancel(4000)
    }

    /**
     * 방해금지 설정 알림을 제거한다.
     */
    fun cancelSilentNotification() {
        // Removes the persistent settings notification; it cannot be swiped away because of
        // FLAG_NO_CLEAR, so only this call clears it.
        notificationManager!!.cancel(Companion.NOTIFICATION_ID_FOR_SILENT)
    }

    companion object {
        // 방해금지 설정 알림
        private const val NOTIFICATION_ID_FOR_SILENT = 5000
        const val NONE_ID = 0

        private const val SETTING_GROUP_ID = "SETTING_GROUP_ID"
        private const val CHANNEL_ID_MAIN = "com.honorscredit.groupware.channel.GROUPWARE_NOTI"    // 기본, 결재, 쪽지, 메일
        private const val CHANNEL_ID_SILENT = "com.honorscredit.groupware.channel.silent"    // 방해 금지 모드
        private const val CHANNEL_ID_SILENT_SETTING =
            "com.honorscredit.groupware.channel.silent_setting" //방해금지 모드 설정 부분
        private const val CHANNEL_SUMMARY_MAIN = "com.honorscredit.groupware.channel.summary"

        /**
         * Holds the one helper for the whole process; built on first request.
         */
        private var instance: PushNotificationHelper? = null

        @JvmStatic
        fun getInstance(context: Context): PushNotificationHelper {
            // The context passed on the first call becomes the wrapped base for the life of the
            // instance, and contexts passed later are ignored.
            if (instance == null)
                instance = PushNotificationHelper(context)
            return instance!!
        }

        // 앱 사용 중 푸시 수신: 벨소리/진동 후 푸시 다이얼로그 표시
        @JvmStatic
        fun handlePushInApp(helper: PushNotificationHelper, context: Context, data: NAFcmPushData) {
            // In-app alert for a push while the app is open. When not in quiet time it follows the
            // device ringer: silent does nothing, vibrate buzzes for 1000 ms, and normal plays the
            // default notification sound once.
            if (!helper.silent) {
                val audio: AudioManager
                var soundUri: Uri
                var r: Ringtone
                audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Silent ringer mode takes this empty branch on purpose, so no sound or vibration
                // is produced.
                if (audio.ringerMode == AudioManager.RINGER_MODE_SILENT) {
                } else if (audio.ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    // The vibrator is fetched through the helper, not the passed context.
                    val vibe = helper.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    vibe.vibrate(1000)
                } else if (audio.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    r = RingtoneManager.getRingtone(context, soundUri)
                    r.play()
                }
            }
            FileLogger.write(4, ">>> 푸시 다이얼로그 생성")
            // Runs whether or not the sound step ran, so the push dialog appears even during quiet
            // time.
            NAMainViewController.current.pushMsgReceived(data)
        }
    }
}
