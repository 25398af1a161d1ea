/*
 * Receives FCM messages and token refreshes. A message's customData string goes to the
 * notification helper only once today's holiday data is known. The stored holidayDate is compared
 * with today's date; if they differ, the date is saved, holidays are fetched first, and handling
 * and rescheduling happen in the fetch callback. A new token is sent for registration only when a
 * token was registered before.
 */
package com.cyvotec.gwoneui.push

import android.text.TextUtils

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.cyvotec.gwoneui.datastore.NAProperties

import app.push.PushManager
import app.push.PushNotificationHelper
import app.push.PushScheduler

import app.util3.FileLogger

class NAFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        const val defaultValue = 0
    }

    override fun onMessageReceived(remoteMessage : RemoteMessage) {
        FileLogger.writeLog(4,"NAFirebaseMessagingServiceon onMessageReceived()")

        val data = remoteMessage.data
        val customData = data.get("customData")

        FileLogger.writeLog(4, ">>> MessageId : " + remoteMessage.getMessageId())
        FileLogger.writeLog(4, ">>> SentTime : " + remoteMessage.sentTime)
        FileLogger.writeLog(4, ">>> From: " + remoteMessage.from)
        FileLogger.writeLog(4, ">>> data : " + data)
        FileLogger.writeLog(4, ">>> customData : " + customData)

        // holidayDate holds the date of the last holiday fetch; an empty value means none has run
        // yet.
        val holidays = NAProperties.shared.holidayDate
        val today = PushScheduler.getTodayDate()

        // 오늘 공휴일 정보 이미 조회 했으면 푸시 처리
        if (!TextUtils.isEmpty(holidays) && holidays == today) {
            if (customData != null) {
                try {
                    // Failures while handling the message are printed and swallowed, and the
                    // service keeps running.
                    PushNotificationHelper.getInstance(this).handlePushMessage(customData, remoteMessage)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            // 오늘 공휴일 정보 처음 조회시
            NAProperties.shared.holidayDate = today
            // A message without customData is not shown, but the schedule is still refreshed when
            // the fetch callback runs.
            PushScheduler.fetchHolidays {
                if (customData != null) {
                    try {
                        PushNotificationHelper.getInstance(this@NAFirebaseMessagingService).handlePushMessage(customData, remoteMessage)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                PushScheduler.reschedule(applicationContext)
            }
        }
    }


    override fun onNewToken(token:String) {
        FileLogger.writeLog(31,"""
            %%%%%%%%%%%%%%%%%%%%%%% onNewToken %%%%%%%%%%%%%%%%%%%%%%%%
            $token
            %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
        """.trimIndent())

        FileLogger.writeLog(31,"isRegisteredFcmToken = ${NAProperties.shared.isRegisteredFcmToken}")
        FileLogger.writeLog(31,"deviceStatus = ${NAProperties.shared.deviceStatus}")

        // A token refreshed before any registration is only logged, not sent.
        if(NAProperties.shared.isRegisteredFcmToken){
            FileLogger.writeLog(31,"신규 토큰 등록")
            PushManager.getInstance().register()
        }
    }
}
