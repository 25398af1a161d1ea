/*
 * Carries FIDO authentication fields from a push payload, plus a policy map and a list of accepted
 * authenticator IDs, and writes them to and from a Parcel. Fields are read in exactly the order
 * they are written. The policy map travels as a JSON string and is rebuilt from it, which changes
 * nested values: a nested map comes back as a JSONObject and a list as a JSONArray.
 */
package com.cyvotec.gwoneui.push

import android.os.Parcel
import android.os.Parcelable

import java.util.Arrays
import org.json.JSONObject

class NAFidoAuthBody : Parcelable {
    var result: String = ""
    var resultMsg: String = ""
    var loginIdType: String = ""
    var empId: String = ""
    var appId: String = ""
    var cmpId: String = "" // 회사 ID
    var deptId: String = "" // 부서 ID
    var userId: String = ""
    var token: String = ""
    var senderEmail: String = ""
    var senderEmpId: String = ""
    var url: String = ""
	var policy: Map<String, Any> = emptyMap()

    var acceptedAAIDs : Array<String> = arrayOf()

    constructor() {}
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(result)
        parcel.writeString(resultMsg)
        parcel.writeString(loginIdType)
        parcel.writeString(empId)
        parcel.writeString(appId)
        parcel.writeString(cmpId)
        parcel.writeString(deptId)
        parcel.writeString(userId)
        parcel.writeString(token)
        parcel.writeString(senderEmail)
        parcel.writeString(senderEmpId)
        parcel.writeString(url)
        // An empty map is written as "{}". Nested maps and collections are wrapped into JSON
        // objects and arrays at this step.
        parcel.writeString(JSONObject(policy).toString())
        parcel.writeStringArray(acceptedAAIDs)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel: Parcel) : this() {
        result = parcel.readString() ?: ""
        resultMsg = parcel.readString() ?: ""
        loginIdType = parcel.readString() ?: ""
        empId = parcel.readString() ?: ""
        appId = parcel.readString() ?: ""
        cmpId = parcel.readString() ?: ""
        deptId = parcel.readString() ?: ""
        userId = parcel.readString() ?: ""
        token = parcel.readString() ?: ""
        senderEmail = parcel.readString() ?: ""
        senderEmpId = parcel.readString() ?: ""
        url = parcel.readString() ?: ""
        // A null string falls back to "{}", which gives an empty policy. A malformed string makes
        // JSONObject throw.
        val policyJson = JSONObject(parcel.readString() ?: "{}")
        // Each top-level key maps to JSONObject.get, so numbers and strings come back as plain
        // values and nested structures as JSONObject or JSONArray.
        policy = policyJson.keys().asSequence().associateWith { policyJson.get(it) }
        // A null array reads back as an empty array, never as null.
        acceptedAAIDs = parcel.createStringArray() ?: arrayOf()
    }

    override fun toString(): String {
        return "NAFidoAuthBody(result='$result', resultMsg='$resultMsg', loginIdType='$loginIdType', empId='$empId', appID='$appId', cmpId='$cmpId', deptId='$deptId', userId='$userId', token='$token', senderEmail='$senderEmail', senderEmpId='$senderEmpId', url='$url', policy=$policy, getAcceptedAAIDs=${Arrays.toString(acceptedAAIDs)})"
    }

    companion object CREATOR : Parcelable.Creator<NAFidoAuthBody> {
        override fun createFromParcel(parcel: Parcel): NAFidoAuthBody {
            return NAFidoAuthBody(parcel)
        }

        override fun newArray(size: Int): Array<NAFidoAuthBody?> {
            return arrayOfNulls(size)
        }
    }
}
