/*
 * Holds the parameters of one FIDO request as plain mutable fields, from the caller's identity and
 * language to the authenticator ID and the allowed authenticator list. The two filling
 * constructors set different subsets and leave the rest as empty strings or an empty list.
 * Internal fields such as request and confirmData can be set only from within this module.
 */
package com.cyvotec.naonpasslib.fido

import android.content.Context
import com.cyvotec.naonpasslib.fido.common.DeviceUtil

class AuthenticatorInfo {
    var reqType = ""
    var userID = ""
    var deptId = ""
    var empId =""
    var token = ""
    var lang = ""
    /**
     * An empty aaID sends the pass activity's state 1 to authenticator selection.
     */
    var aaID = ""
    var appID = ""
    var facetID = ""
    var keyID = ""
    var deviceID = ""
    var loginInfo = FidoLoginInfo()
    internal var policy = ""
    internal var confirmData = ""
    internal var loginIdType = ""
    internal var request = ""
    /**
     * The second filling constructor keeps the caller's list object rather than copying it.
     */
    var allowedAuthenticators = ArrayList<String>()

    constructor()

    constructor(
        reqType: String,
        userID: String,
        deptId: String,
        empId: String,
        lang: String,
        deviceID: String,
        aaID: String
    ) {
        this.reqType = reqType
        this.userID = userID
        this.deptId = deptId
        this.empId = empId
        this.lang = lang
        this.deviceID = deviceID
        this.aaID = aaID
    }

    constructor(
        reqType: String,
        userID: String,
        deptId: String,
        empId: String,
        token: String,
        lang: String,
        appID: String,
        deviceID: String,
        allowedAuthenticators: ArrayList<String>
    ) {
        this.reqType = reqType
        this.userID = userID
        this.deptId = deptId
        this.empId = empId
        this.token = token
        this.lang = lang
        this.appID = appID
        this.deviceID = deviceID
        this.allowedAuthenticators = allowedAuthenticators
    }


    /**
     * facetID stays empty until this is called.
     */
    fun createFacetID(context: Context) {
        this.facetID = DeviceUtil.getFacetID(context)
    }

    /**
     * Includes every field except loginInfo.
     */
    override fun toString(): String {
        return "AuthenticatorInfo(reqType='$reqType', userID='$userID', deptId='$deptId', empId='$empId', token='$token', lang='$lang', aaID='$aaID', appID='$appID', facetID='$facetID', keyID='$keyID', deviceID='$deviceID', policy='$policy', confirmData='$confirmData', loginIdType='$loginIdType', request='$request', allowedAuthenticators=$allowedAuthenticators)"
    }

}
