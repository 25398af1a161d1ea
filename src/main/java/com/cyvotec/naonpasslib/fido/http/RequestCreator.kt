/*
 * Turns an AuthenticatorInfo into the JSON bodies of the FIDO requests, each through a Gson
 * request class with the global app code added. Most builders copy fields straight across. The two
 * response builders also hex-encode a JSON payload and sign a concatenation of the same fields
 * with the private key found by aaidKey. createRegResponseData changes info by writing a fresh
 * keyID before anything reads it.
 */
package com.cyvotec.naonpasslib.fido.http

import android.util.Base64
import com.google.gson.Gson
import com.cyvotec.naonpasslib.fido.AuthenticatorInfo
import com.cyvotec.naonpasslib.fido.ErrorLogUtil
import com.cyvotec.naonpasslib.fido.FidoCertificate
import com.cyvotec.naonpasslib.fido._globalAppCode
import com.cyvotec.naonpasslib.fido.common.DeviceUtil
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.common.toHexString
import com.cyvotec.naonpasslib.fido.gson.AuthData
import com.cyvotec.naonpasslib.fido.gson.RegRegResponseData
import com.cyvotec.naonpasslib.fido.gson.request.RequestAuth
import com.cyvotec.naonpasslib.fido.gson.request.RequestAuthResponse
import com.cyvotec.naonpasslib.fido.gson.request.RequestDeReg
import com.cyvotec.naonpasslib.fido.gson.request.RequestFacetID
import com.cyvotec.naonpasslib.fido.gson.request.RequestGetAuthenticators
import com.cyvotec.naonpasslib.fido.gson.request.RequestReg
import com.cyvotec.naonpasslib.fido.gson.request.RequestRegResponse
import java.util.UUID

internal object RequestCreator {

    /**
     * Builds the first auth request from reqType, userID, deptId and lang, plus the global app
     * code.
     */
    fun createAuthData(info: AuthenticatorInfo) : String {
        NAFidoLog.logT("AuthenticatorInfo createFacetIDListData()")

        val data = RequestAuth(
            info.reqType,
            info.userID,
            info.deptId,
            info.lang,
            _globalAppCode
        )

        val converter = Gson()

        return converter.toJson(data, RequestAuth::class.java)
    }

    /**
     * The hex payload and the signature cover the same fields, except that loginIdType appears
     * only in the payload.
     */
    fun createAuthResponseData(info: AuthenticatorInfo, aaidKey: String) : String {
        NAFidoLog.logT("AuthenticatorInfo createAuthResponseData()")

        val authParam = AuthData(
            info.userID,
            info.aaID,
            info.appID,
            info.facetID,
            info.keyID,
            info.deviceID,
            info.token,
            info.loginIdType
        )

        val authData = Gson().toJson(authParam, AuthData::class.java)

        NAFidoLog.log(">>> AuthSignData : $authData")

        val data = toHexString(authData.toByteArray(Charsets.UTF_8))

        // Fields are joined with no separators, so userID "u1" and aaID "A" start the string as
        // "u1A"; a null field appears as the text "null" in a Kotlin template.
        var signData = "${info.userID}${info.aaID}${info.appID}${info.facetID}${info.keyID}${info.deviceID}${info.token}"

        // The private key is looked up by aaidKey, and the output of sign replaces the plain
        // concatenation as the value sent in signData.
        signData = FidoCertificate.sign(FidoCertificate.getPrivateKey(aaidKey), signData)

        NAFidoLog.log(">>> signData = $signData")

        // Unlike the registration response, no device info is attached here.
        val param = RequestAuthResponse(info.reqType, data, _globalAppCode, signData, info.lang)

        val converter = Gson()

        val jsonParam = converter.toJson(param, RequestAuthResponse::class.java)

        NAFidoLog.log(">>> param = $jsonParam")

        return jsonParam
    }

    /**
     * The device and the authenticator are named through a nested Authenticator built from
     * deviceID and aaID.
     */
    fun createDeRegData(info: AuthenticatorInfo) : String {
        NAFidoLog.logT("AuthenticatorInfo createDeRegData()")

        val data = RequestDeReg(
            info.reqType,
            info.userID,
            info.appID,
            info.token,
            RequestDeReg.Authenticator(info.deviceID, info.aaID),
            _globalAppCode,
            info.lang
        )

        val converter = Gson()

        return converter.toJson(data, RequestDeReg::class.java)
    }

    /**
     * Sends the token where the auth and reg requests send deptId.
     */
    fun createFacetIDListData(info: AuthenticatorInfo) : String {
        NAFidoLog.logT("AuthenticatorInfo createFacetIDListData()")

        val data = RequestFacetID(
            info.reqType,
            info.userID,
            info.token,
            info.lang,
            _globalAppCode
        )

        val converter = Gson()

        return converter.toJson(data, RequestFacetID::class.java)
    }

    /**
     * Sends empId and deviceID where the other builders send userID.
     */
    fun createGetAuthenticatorData(info: AuthenticatorInfo) : String {
        NAFidoLog.logT("AuthenticatorInfo createGetAuthenticator()")

        val data = RequestGetAuthenticators(
            info.reqType,
            info.empId,
            info.deviceID,
            info.lang,
            _globalAppCode
        )

        val converter = Gson()

        return converter.toJson(data, RequestGetAuthenticators::class.java)
    }

    /**
     * Same fields as createAuthData, but wrapped in RequestReg.
     */
    fun createRegData(info: AuthenticatorInfo) : String {
        NAFidoLog.logT("AuthenticatorInfo createRegData()")

        val data = RequestReg(
            info.reqType,
            info.userID,
            info.deptId,
            info.lang,
            _globalAppCode
        )

        val converter = Gson()

        return converter.toJson(data, RequestReg::class.java)
    }

    fun createRegResponseData(info: AuthenticatorInfo, aaidKey: String) : String {
        NAFidoLog.logT("AuthenticatorInfo createRegResponseData()")

        // Must run first: it overwrites info.keyID, which both the payload and the signed string
        // then read. Calling it again would give a different key ID.
        createKeyID(info)

        // Any exception from key lookup, device queries, Gson or signing is logged and leads to
        // the empty string below, so callers see "" and not an exception.
        try {
            val publicKeyString = FidoCertificate.getKeyHexString(FidoCertificate.getPublicKey(aaidKey))
            val device = DeviceUtil.getDeviceModel()
            val os = DeviceUtil.getReleaseVersion()
            val dist = DeviceUtil.getPlatform()

            NAFidoLog.log(">>> publicKeyString : $publicKeyString")

            val authData = RegRegResponseData(
                info.userID,
                info.aaID,
                info.appID,
                info.facetID,
                info.keyID,
                publicKeyString,
                info.deviceID,
                info.token
            )

            val converter = Gson()

            val jsonAuthData = converter.toJson(authData, RegRegResponseData::class.java)

            NAFidoLog.log(">>> RegSignData : $jsonAuthData")

            val data = toHexString(jsonAuthData.toByteArray(Charsets.UTF_8))

            // Same order as the RegRegResponseData fields, with the public key hex between keyID
            // and deviceID; the app code and device info are not signed.
            var signData = "${info.userID}${info.aaID}${info.appID}${info.facetID}${info.keyID}${publicKeyString}${info.deviceID}${info.token}"
            signData = FidoCertificate.sign(FidoCertificate.getPrivateKey(aaidKey), signData)

            NAFidoLog.log(">>> signData : $signData")

            // DeviceInfo takes the platform, the OS release and the model, in that order.
            val param = RequestRegResponse(info.reqType, data, _globalAppCode, signData, RequestRegResponse.DeviceInfo(dist, os, device), info.lang)

            val jsonParam = converter.toJson(param, RequestRegResponse::class.java)

            NAFidoLog.log(">>> param : $jsonParam")

            return jsonParam
        }
        catch (e: Exception) {
            ErrorLogUtil.logError(">>> ", e, NAFidoLog)
        }

        // Reached only when the try block threw; info.keyID has already been replaced by then.
        return ""
    }

    /**
     * keyID is the 36-character text of a random UUID, Base64-encoded without line breaks; 36
     * bytes encode to 48 characters with no padding.
     */
    private fun createKeyID(info: AuthenticatorInfo) {

        NAFidoLog.logT("AuthenticatorInfo createKeyID()")

        val yourKey = UUID.randomUUID().toString()

        info.keyID = String(Base64.encode(yourKey.toByteArray(Charsets.UTF_8), Base64.NO_WRAP), Charsets.UTF_8)

        NAFidoLog.log(">>> keyID = ${info.keyID}")
    }

}
