/*
 * Holds the custom payload of a push message, including nested FIDO data and a messenger map, and
 * makes it Parcelable so it can travel in intents and inside NAFcmPushData. writeToParcel and the
 * parcel constructor must touch the fields in the same order and with the same types, because a
 * Parcel carries no field names; adding a field means changing both in step. Reading turns null
 * strings into empty ones and a missing FIDO body into a fresh one, so no field is null after
 * unparceling.
 */
package com.cyvotec.gwoneui.push

import android.os.Parcel
import android.os.Parcelable

import java.util.LinkedHashMap

class NACustomDataInfo : Parcelable {
    var title = ""
    var body = ""
    var sound = ""
    var badgeCount = 0
    var pushMode = ""
    var pushType = ""
    var senderName = ""
    var senderPosition = ""
    var senderNameAndPosition = ""
    var senderEmail = ""
    var senderEmpId = ""
    var url = ""
    var silentMsgYn = false

    // Fido Push
    var fidoAuthBody = NAFidoAuthBody()
    var messengerBody: Map<String, Any> = LinkedHashMap()

    /**
     * True only when pushType is exactly "FAU". The comparison is case-sensitive, and an empty
     * type gives false.
     */
    val isFidoPush: Boolean
        get() = "FAU" == pushType

    constructor() {}
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(body)
        parcel.writeString(sound)
        parcel.writeInt(badgeCount)
        parcel.writeString(pushMode)
        parcel.writeString(pushType)
        parcel.writeString(senderName)
        parcel.writeString(senderPosition)
        parcel.writeString(senderNameAndPosition)
        parcel.writeString(senderEmail)
        parcel.writeString(senderEmpId)
        parcel.writeString(url)
        // Booleans are stored as one byte, 1 or 0, and read back as true for any non-zero byte.
        parcel.writeByte((if (silentMsgYn) 1 else 0).toByte())
        parcel.writeParcelable(fidoAuthBody, flags)
        // writeMap throws at run time if any value is of a type a Parcel cannot write.
        parcel.writeMap(messengerBody)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel: Parcel) : this() {
        title = parcel.readString() ?: ""
        body = parcel.readString() ?: ""
        sound = parcel.readString() ?: ""
        badgeCount = parcel.readInt()
        pushMode = parcel.readString() ?: ""
        pushType = parcel.readString() ?: ""
        senderName = parcel.readString() ?: ""
        senderPosition = parcel.readString() ?: ""
        senderNameAndPosition = parcel.readString() ?: ""
        senderEmail = parcel.readString() ?: ""
        senderEmpId = parcel.readString() ?: ""
        url = parcel.readString() ?: ""
        silentMsgYn = parcel.readByte().toInt() != 0
        fidoAuthBody = parcel.readParcelable(NAFidoAuthBody::class.java.classLoader) ?: NAFidoAuthBody()
        val messengerMap = LinkedHashMap<String, Any>()
        // Values are read with this class's loader into an insertion-ordered map, so the written
        // key order is kept.
        parcel.readMap(messengerMap, NACustomDataInfo::class.java.classLoader)
        messengerBody = messengerMap
    }

    override fun toString(): String {
        return "NACustomDataInfo(title='$title', body='$body', sound='$sound', badgeCount=$badgeCount, pushMode='$pushMode', pushType='$pushType', senderName='$senderName', senderPosition='$senderPosition', senderNameAndPosition='$senderNameAndPosition', senderEmail='$senderEmail', senderEmpId='$senderEmpId', url='$url', silentmsgYn=$silentMsgYn, fidoAuthBody=$fidoAuthBody, messengerBody=$messengerBody)"
    }

    companion object CREATOR : Parcelable.Creator<NACustomDataInfo> {
        override fun createFromParcel(parcel: Parcel): NACustomDataInfo {
            return NACustomDataInfo(parcel)
        }
        override fun newArray(size: Int): Array<NACustomDataInfo?> {
            return arrayOfNulls(size)
        }
    }
}
