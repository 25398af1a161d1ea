/*
 * Wraps one received FCM message, together with its custom payload and a flag for whether its
 * notification was tapped, as a Parcelable. Every property starts from the primary constructor's
 * defaulted parameters. The parcel constructor begins from those defaults and overwrites each
 * field in the exact order writeToParcel writes them. copy() reuses that same write/read pair to
 * build an instance that shares no objects with the original.
 */
package com.cyvotec.gwoneui.push

import android.os.Parcel
import android.os.Parcelable

class NAFcmPushData(
        gcmSenderId: String = "",
        gcmMessageId: String = "",
        sendTime: Long = 0,
        title: String = "",
        body: String = "",
        badge: Int = 0,
        sound: String = "",
        customData: NACustomDataInfo = NACustomDataInfo(),
        isNotiClicked: Boolean = false) : Parcelable {

    private var gcmSenderId: String = gcmSenderId
    /**
     * Readable from outside, but set only by the constructors.
     */
    var gcmMessageId: String = gcmMessageId
        private set
    private var sendTime: Long = sendTime
    private var title: String = title
    private var body: String = body
    private var badge: Int = badge
    private var sound: String = sound
    var customData = customData
    var isNotiClicked = isNotiClicked

    override fun toString(): String {
        return "NAPushData(gcmSenderId='$gcmSenderId', gcmMessageId='$gcmMessageId', sendTime=$sendTime, title='$title', body='$body', badge=$badge, sound='$sound', customData=$customData, isNotiClicked=$isNotiClicked)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(gcmSenderId)
        parcel.writeString(gcmMessageId)
        parcel.writeLong(sendTime)
        parcel.writeString(title)
        parcel.writeString(body)
        parcel.writeInt(badge)
        parcel.writeString(sound)
        // The nested payload is written through its own writeToParcel, so its FIDO body and
        // messenger map are serialized too.
        parcel.writeParcelable(customData, flags)
        parcel.writeByte((if (isNotiClicked) 1 else 0).toByte())
    }

    /** An independent copy, as an intent delivered by the system carries (the summary changes its URL). */
    fun copy(): NAFcmPushData {
        val parcel = Parcel.obtain()
        writeToParcel(parcel, 0)
        // Rewinding is required here; otherwise reading would start past the written data.
        parcel.setDataPosition(0)
        // The parcel is recycled only after the new object has read everything from it.
        return NAFcmPushData(parcel).also { parcel.recycle() }
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel: Parcel) : this() {
        gcmSenderId = parcel.readString() ?: ""
        gcmMessageId = parcel.readString() ?: ""
        sendTime = parcel.readLong()
        title = parcel.readString() ?: ""
        body = parcel.readString() ?: ""
        badge = parcel.readInt()
        sound = parcel.readString() ?: ""
        customData = parcel.readParcelable(NACustomDataInfo::class.java.classLoader) ?: NACustomDataInfo()
        isNotiClicked = parcel.readByte().toInt() != 0
    }

    companion object CREATOR : Parcelable.Creator<NAFcmPushData> {
        override fun createFromParcel(parcel: Parcel): NAFcmPushData {
            return NAFcmPushData(parcel)
        }

        override fun newArray(size: Int): Array<NAFcmPushData?> {
            return arrayOfNulls(size)
        }
    }
}
