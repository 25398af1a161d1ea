/*
 * Posts a caller-supplied JSON body to a caller-supplied URL on a background task, parses the
 * reply into a typed response object and a shared ResponseInfo, and reports success or error to an
 * HttpConnectionListener. Each public request method stores the listener and requestType in fields
 * and then starts one inner task. The task's doInBackground fills mBaseResponse and mResponseInfo
 * and returns "0" or "99", and onPostExecute reads those same fields to pick the success or error
 * callback. All tasks of one manager share these fields, so a later call replaces the listener and
 * requestType that an earlier, still running task will report with.
 */
package com.cyvotec.naonpasslib.fido.http

import com.cyvotec.naonpasslib.fido.NAAppPassManager.NAAppPassAuthenticatorResult
import com.cyvotec.naonpasslib.fido.NAAppPassManager.NAAppPassResult
import com.cyvotec.naonpasslib.fido.ErrorLogUtil
import com.cyvotec.naonpasslib.fido.common.getJsonStringData
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.gson.response.BaseResponse
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator
import com.cyvotec.naonpasslib.fido.gson.response.ResponseAuthResp
import com.cyvotec.naonpasslib.fido.gson.response.ResponseDeReg
import com.cyvotec.naonpasslib.fido.gson.response.ResponseFacetIDs
import com.cyvotec.naonpasslib.fido.gson.response.ResponseRegAndAuth
import com.cyvotec.naonpasslib.fido.gson.response.ResponseRegResp

import okhttp3.MediaType.Companion.toMediaTypeOrNull

import com.google.gson.Gson

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NAFidoHttpOpenAPIManager {

    /**
     * Status string written by every doInBackground: it is reset to "0" at the start and set to
     * "99" on any failure. onPostExecute decides on the value returned, which is this same string.
     */
    private var result = ""
    /**
     * Receives the outcome of whichever task finishes next. It is replaced on every public request
     * call and checked for null before each callback.
     */
    private var mHttpRequestListener: HttpConnectionListener? = null
    /**
     * One ResponseInfo is reused for every request. Fields that a later request does not write
     * keep the values from earlier requests.
     */
    private val mResponseInfo: ResponseInfo = ResponseInfo()

    /**
     * Each task assigns an empty response of its own type before its try block. Because of that,
     * onPostExecute never reads this field uninitialized, even after an early exception.
     */
    private lateinit var mBaseResponse: BaseResponse
    /**
     * Passed back unchanged in the listener callbacks, except by the facet-list task, which maps
     * it onto 1, 5 or 9999.
     */
    private var requestType = 0

    companion object {
        /**
         * Every task in this class posts with this JSON media type. toMediaTypeOrNull yields null
         * only for a malformed string, which this literal is not.
         */
        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
        val FORM = "application/x-www-form-urlencoded".toMediaTypeOrNull()
    }

    //****************************************************************************************************************** OpenAPI_UAFRgistrationRequest
    fun requtestReg(requestType: Int, url: String, body: String, listener: HttpConnectionListener) {

        // Same pattern in every request method: remember the listener and request type, then start
        // a fresh task. A task instance is created per call, so one manager can start several
        // requests.
        mHttpRequestListener = listener
        this.requestType = requestType

        // The URL and body reach doInBackground as args[0] and args[1].
        ATReg().execute(url, body)
    }

    //****************************************************************************************************************** OpenAPI_UAFRgistrationResponse
    fun requtestRegResponse(
        requestType: Int,
        url: String,
        body: String,
        listener: HttpConnectionListener,
        result: NAAppPassResult? = null
    ) {

        mHttpRequestListener = listener
        this.requestType = requestType

        // The optional NAAppPassResult is stored in the task and handed unchanged to the
        // four-argument listener callbacks.
        ATRegResponse(result).execute(url, body)
    }

    //****************************************************************************************************************** OpenAPI_UAFFacetIDLists
    fun requtestFacetIDLists(requestType: Int, url: String, body: String, listener: HttpConnectionListener) {

        mHttpRequestListener = listener
        this.requestType = requestType

        ATFacetIDLists().execute(url, body)
    }

    //****************************************************************************************************************** OpenAPI_UAFAuthenticationRequest
    fun requtestAuth(requestType: Int, url: String, body: String, listener: HttpConnectionListener) {

        mHttpRequestListener = listener
        this.requestType = requestType

        ATAuth().execute(url, body)
    }

    //****************************************************************************************************************** OpenAPI_UAFAuthenticationResponse
    fun requtestAuthResponse(
        requestType: Int,
        url: String,
        body: String,
        listener: HttpConnectionListener,
        result: NAAppPassResult? = null
    ) {

        mHttpRequestListener = listener
        this.requestType = requestType

        ATAuthResponse(result).execute(url, body)
    }

    //****************************************************************************************************************** OpenAPI_UAFDeregistrationRequest
    fun requtestDeReg(
        requestType: Int,
        url: String,
        body: String,
        listener: HttpConnectionListener,
        result: NAAppPassResult? = null
    ) {

        mHttpRequestListener = listener
        this.requestType = requestType

        ATDeReg(result).execute(url, body)
    }

    /**
     * Unlike the other requests, its outcome is reported through the two-argument callbacks, which
     * carry no requestType.
     */
    fun getAuthenticators(
        requestType: Int,
        url: String,
        body: String,
        listener: HttpConnectionListener,
        result: NAAppPassAuthenticatorResult? = null
    ) {
        mHttpRequestListener = listener
        this.requestType = requestType

        ATGetAuthenticators(result).execute(url, body)
    }

    /**
     * Handles the registration-request reply. The JSON is parsed twice: Gson builds
     * ResponseRegAndAuth for the callback, and parseRegData fills the policy lists and token
     * fields of mResponseInfo.
     */
    private inner class ATReg internal constructor() : NAFidoHttpAsyncTaskBase() {

        override fun doInBackground(vararg args: String): String {

            NAFidoLog.logT("NAFidoHttpOpenAPIManager ATReg doInBackground()")
            result = "0"

            mBaseResponse = ResponseRegAndAuth()

            try {

                var url = args[0]
                var contents = args[1]

                // post is inherited from the task base and blocks this background thread until the
                // reply arrives or an exception is thrown.
                val response = post(url, JSON, contents)
                // Recorded before the status check, so the error callback also sees the real HTTP
                // code, for example 500. If post throws, the code from an earlier request stays.
                mResponseInfo.statusCode = response.code
                NAFidoLog.log(">>> response.code = ${response.code}")

                // Only 200 is treated as a readable reply. Any other code, such as 201 or 404,
                // goes to the error path without reading the body.
                if (response.code == 200) {

                    responseString = response.body?.string()
                    val resp = Gson().fromJson<ResponseRegAndAuth>(responseString, ResponseRegAndAuth::class.java)
                    mBaseResponse = resp

                    // A null body becomes "", which makes JSONObject throw. The catch below then
                    // turns that into result "99".
                    parseRegData(mResponseInfo, responseString ?: "")
                    // An HTTP 200 can still fail. For example, a body with "result":"3" gives
                    // resultCode "3" and result "99", so the error callback runs while resultMsg
                    // comes from the server.
                    if (!mResponseInfo.resultCode.equals("0")) result = "99"
                }
                else {

                    // The body is not read on this path, so the response is closed here. On the
                    // 200 path, reading the body with string() ends it.
                    response.close()
                    mResponseInfo.resultCode = "99"
                    result = "99"
                }

            } catch (e: Exception) {

                // Any exception, including JSON parse errors from parseRegData, ends up as
                // resultCode "99". resultMsg then holds the exception text instead of a server
                // message.
                ErrorLogUtil.logError(">>> ", e, NAFidoLog)
                result = "99"
                mResponseInfo.resultCode = "99"
                mResponseInfo.resultMsg = e.toString()
            }

            return result
        }

        /**
         * Runs after doInBackground and receives its return value. The listener gets the shared
         * mResponseInfo and mBaseResponse as they stand at that moment.
         */
        override fun onPostExecute(result: String) {
            if (result == "0") {

                if (mHttpRequestListener != null) {
                    mHttpRequestListener!!.onHttpRequestSuccess(mResponseInfo, requestType, mBaseResponse)
                }
            }
            else {

                if (mHttpRequestListener != null) {
                    mHttpRequestListener!!.onHttpRequestError(mResponseInfo, requestType, mBaseResponse)
                }
            }
        }
    }

    /**
     * Handles the registration-response reply. Its result code and message come straight from the
     * Gson object, without parseRegData, so the policy lists and token are left as they were.
     */
    private inner class ATRegResponse internal constructor(var listener: NAAppPassResult?) : NAFidoHttpAsyncTaskBase() {

        override fun doInBackground(vararg args: String): String {

            NAFidoLog.logT("NAFidoHttpOpenAPIManager ATRegResponse doInBackground()")

            result = "0"

            mBaseResponse = ResponseRegResp()

            try {

                var url = args[0]
                var contents = args[1]

                val response = post(url, JSON, contents)
                mResponseInfo.statusCode = response.code
                NAFidoLog.log(">>> response.code = ${response.code}")

                if (response.code == 200) {

                    responseString = response.body?.string()
                    val resp = Gson().fromJson<ResponseRegResp>(responseString, ResponseRegResp::class.java)
                    mBaseResponse = resp

                    mResponseInfo.resultCode = resp.result
                    mResponseInfo.resultMsg = resp.resultMsg

                    if (mResponseInfo.resultCode != "0") result = "99"
                }
                else {
                    response.close()
                    mResponseInfo.resultCode = "99"
                    result = "99"
                }

            } catch (e: Exception) {

                ErrorLogUtil.logError(">>> ", e, NAFidoLog)
                result = "99"
                mResponseInfo.resultCode = "99"
                mResponseInfo.resultMsg = e.toString()
            }

            return result
        }

        override fun onPostExecute(result: String) {
            if (result == "0") {

                if (mHttpRequestListener != null)
                    // The four-argument callback also passes the NAAppPassResult that was given to
                    // requtestRegResponse, which may be null.
                    mHttpRequestListener!!.onHttpRequestSuccess(mResponseInfo, requestType, mBaseResponse, listener)
            }
            else {
                if (mHttpRequestListener != null)
                    mHttpRequestListener!!.onHttpRequestError(mResponseInfo, requestType, mBaseResponse, listener)
            }
        }
    }

    /**
     * Reads the facet-list reply. It needs a "trustedFacets" object holding an "ids" array and a
     * "version" string; if any of these is missing, a JSONException ends in the catch block with
     * "99".
     */
    private inner class ATFacetIDLists internal constructor() : NAFidoHttpAsyncTaskBase() {

        override fun doInBackground(vararg args: String): String {

            NAFidoLog.logT("NAFidoHttpOpenAPIManager ATFacetIDLists doInBackground()")

            result = "0"

            mBaseResponse = ResponseFacetIDs()

            try {

                var url = args[0]
                var json_body = args[1]

                val response = post(url, JSON, json_body)
                mResponseInfo.statusCode = response.code
                NAFidoLog.log(">>> response.code = ${response.code}")

                if (response.code == 200) {

                    responseString = response.body?.string()

                    val auth = Gson().fromJson<ResponseFacetIDs>(responseString, ResponseFacetIDs::class.java)
                    mBaseResponse = auth

                    // A second parse with org.json is needed because the nested trustedFacets
                    // values are read by hand. The result code and message still come from the
                    // Gson object.
                    val json = JSONObject(responseString ?: "")
                    mResponseInfo.resultCode = auth.result
                    mResponseInfo.resultMsg = auth.resultMsg

                    val trustedFacets = json.getJSONObject("trustedFacets")
                    val ids = trustedFacets.getJSONArray("ids")
                    val version = trustedFacets.getString("version")
                    mResponseInfo.version = version

                    // Cleared before refilling, so the list holds only the ids of this reply and
                    // not those of earlier facet requests.
                    mResponseInfo.trustedIdList.clear()

                    for (i in 0 until ids.length()) {
                        mResponseInfo.trustedIdList.add(ids.getString(i))
                    }

                    NAFidoLog.log(">>> ${mResponseInfo.trustedIdList.toString()}")

                    // The trusted id list and version are stored even when the server result is
                    // not "0", and the error callback sees them too.
                    if (!mResponseInfo.resultCode.equals("0")) result = "99"
                }
                else {
                    response.close()
                    mResponseInfo.resultCode = "99"
                    result = "99"
                }

            } catch (e: Exception) {

                ErrorLogUtil.logError(">>> ", e, NAFidoLog)
                result = "99"
                mResponseInfo.resultCode = "99"
                mResponseInfo.resultMsg = e.toString()
            }

            return result
        }

        override fun onPostExecute(result: String) {

            if (result == "0") {
                // The reported type follows requestType: 1 stays 1 and 5 stays 5, while any other
                // value, for example 3, is reported as 9999.
                if (requestType == 1) {

                    if (mHttpRequestListener != null) mHttpRequestListener!!.onHttpRequestSuccess(
                        mResponseInfo,
                        1,
                        mBaseResponse
                    )
                } else if (requestType == 5) {

                    if (mHttpRequestListener != null) mHttpRequestListener!!.onHttpRequestSuccess(
                        mResponseInfo,
                        5,
                        mBaseResponse
                    )
                } else {

                    if (mHttpRequestListener != null) mHttpRequestListener!!.onHttpRequestSuccess(
                        mResponseInfo,
                        9999,
                        mBaseResponse
                    )
                }
            } else {
                if (requestType == 1) {

                    if (mHttpRequestListener != null) mHttpRequestListener!!.onHttpRequestError(
                        mResponseInfo,
                        1,
                        mBaseResponse
                    )
                } else if (requestType == 5) {

                    if (mHttpRequestListener != null) mHttpRequestListener!!.onHttpRequestError(
                        mResponseInfo,
                        5,
                        mBaseResponse
                    )
                } else {

                    if (mHttpRequestListener != null) mHttpRequestListener!!.onHttpRequestError(
                        mResponseInfo,
                        9999,
                        mBaseResponse
                    )
                }
            }
        }
    }

    /**
     * Handles the authentication-request reply in the same way as the registration request: a Gson
     * ResponseRegAndAuth plus parseRegData for the result, token and policy fields.
     */
    private inner class ATAuth internal constructor() : NAFidoHttpAsyncTaskBase() {

        override fun doInBackground(vararg args: String): String {

            NAFidoLog.logT("NAFidoHttpOpenAPIManager ATAuth doInBackground()")

            result = "0"

            mBaseResponse = ResponseRegAndAuth()

            try {

                var url = args[0]
                var contents = args[1]

                val response = post(url, JSON, contents)
                mResponseInfo.statusCode = response.code
                NAFidoLog.log(">>> response.code = ${response.code}")

                if (response.code == 200) {

                    responseString = response.body?.string()
                    val resp = Gson().fromJson<ResponseRegAndAuth>(responseString, ResponseRegAndAuth::class.java)
                    mBaseResponse = resp

                    parseRegData(mResponseInfo, responseString ?: "")
                    if (!mResponseInfo.resultCode.equals("0")) result = "99"
                }
                else {
                    response.close()
                    mResponseInfo.resultCode = "99"
                    result = "99"
                }

            } catch (e: Exception) {

                ErrorLogUtil.logError(">>> ", e, NAFidoLog)
                result = "99"
                mResponseInfo.resultCode = "99"
                mResponseInfo.resultMsg = e.toString()
            }

            return result
        }

        override fun onPostExecute(result: String) {
            if (result == "0") {

                if (mHttpRequestListener != null) {
                    mHttpRequestListener!!.onHttpRequestSuccess(mResponseInfo, requestType, mBaseResponse)
                }
            }
            else {
                if (mHttpRequestListener != null) {
                    mHttpRequestListener!!.onHttpRequestError(mResponseInfo, requestType, mBaseResponse)
                }
            }
        }
    }

    /**
     * Handles the authentication-response reply. Besides the result code and message, it copies
     * the token from the Gson object into mResponseInfo.
     */
    private inner class ATAuthResponse internal constructor(var listener: NAAppPassResult?) : NAFidoHttpAsyncTaskBase() {

        override fun doInBackground(vararg args: String): String {
            NAFidoLog.logT("NAFidoHttpOpenAPIManager ATAuthResponse doInBackground()")

            result = "0"

            mBaseResponse = ResponseAuthResp()

            try {
                var url = args[0]
                var contents = args[1]

                val response = post(url, JSON, contents)
                mResponseInfo.statusCode = response.code
                NAFidoLog.log(">>> response.code = ${response.code}")

                if (response.code == 200) {

                    responseString = response.body?.string()
                    val resp = Gson().fromJson<ResponseAuthResp>(responseString, ResponseAuthResp::class.java)
                    mBaseResponse = resp

                    mResponseInfo.resultCode = resp.result
                    mResponseInfo.resultMsg = resp.resultMsg
                    // Copied from the reply before the result check, so a failed reply can still
                    // leave a token in mResponseInfo.
                    mResponseInfo.token = resp.token

                    if (!mResponseInfo.resultCode.equals("0")) result = "99"
                }
                else {
                    response.close()
                    mResponseInfo.resultCode = "99"
                    result = "99"
                }
            }
            catch (e: Exception) {

                ErrorLogUtil.logError(">>> ", e, NAFidoLog)
                result = "99"
                mResponseInfo.resultCode = "99"
                mResponseInfo.resultMsg = e.toString()
            }

            return result
        }

        override fun onPostExecute(result: String) {
            if (result == "0") {

                if (mHttpRequestListener != null) {
                    mHttpRequestListener!!.onHttpRequestSuccess(mResponseInfo, requestType, mBaseResponse, listener)
                }
            }
            else {

                if (mHttpRequestListener != null) {
                    mHttpRequestListener!!.onHttpRequestError(mResponseInfo, requestType, mBaseResponse, listener)
                }
            }
        }
    }

    /**
     * Handles the deregistration reply. Only the result code and message are taken from the Gson
     * ResponseDeReg.
     */
    private inner class ATDeReg internal constructor(var listener: NAAppPassResult?) : NAFidoHttpAsyncTaskBase() {

        override fun doInBackground(vararg args: String): String {

            NAFidoLog.logT("NAFidoHttpOpenAPIManager ATDeReg doInBackground()")
            result = "0"

            mBaseResponse = ResponseDeReg()

            try {
                var url = args[0]
                var contents = args[1]

                val response = post(url, JSON, contents)
                mResponseInfo.statusCode = response.code
                NAFidoLog.log(">>> response.code = ${response.code}")

                if (response.code == 200) {

                    responseString = response.body?.string()
                    val resp = Gson().fromJson<ResponseDeReg>(responseString, ResponseDeReg::class.java)
                    mBaseResponse = resp

                    mResponseInfo.resultCode = resp.result
                    mResponseInfo.resultMsg = resp.resultMsg

                    if (!mResponseInfo.resultCode.equals("0")) result = "99"
                }
                else {

                    response.close()
                    mResponseInfo.resultCode = "99"
                    result = "99"
                }
            }
            catch (e: Exception) {

                ErrorLogUtil.logError(">>> ", e, NAFidoLog)
                result = "99"
                mResponseInfo.resultCode = "99"
                mResponseInfo.resultMsg = e.toString()
            }

            return result
        }

        override fun onPostExecute(result: String) {
            if (result == "0") {

                if (mHttpRequestListener != null) {
                    mHttpRequestListener!!.onHttpRequestSuccess(mResponseInfo, requestType, mBaseResponse, listener)
                }
            }
            else {
                if (mHttpRequestListener != null) {
                    mHttpRequestListener!!.onHttpRequestError(mResponseInfo, requestType, mBaseResponse, listener)
                }
            }
        }
    }

    /**
     * Reads the authenticator list. The two arrays are optional: a missing or null
     * "authenticators" or "fidoAAIDs" gives an empty list, not an error.
     */
    private inner class ATGetAuthenticators internal constructor(var listener: NAAppPassAuthenticatorResult?) : NAFidoHttpAsyncTaskBase() {

        override fun doInBackground(vararg args: String): String {

            NAFidoLog.logT("NAFidoHttpOpenAPIManager ATGetAuthenticators doInBackground()")
            result = "0"

            // Here the placeholder and the Gson target are the plain BaseResponse. The
            // authenticator data is read with org.json into mResponseInfo instead.
            mBaseResponse = BaseResponse()

            try {

                var url = args[0]
                var contents = args[1]

                val response = post(url, JSON, contents)
                mResponseInfo.statusCode = response.code
                NAFidoLog.log(">>> response.code = ${response.code}")

                if (response.code == 200) {

                    responseString = response.body?.string()
                    val resp = Gson().fromJson<BaseResponse>(responseString, BaseResponse::class.java)
                    mBaseResponse = resp

                    val authenticators = ArrayList<RespAuthenticator>()
                    val fidoAAIDs = ArrayList<String>()

                    val json = JSONObject(responseString ?: "")
                    // isNull is true both for an absent key and for a JSON null, so either case
                    // yields an empty JSONArray.
                    val authenticatorsJsonArray = if (!json.isNull("authenticators")) json.getJSONArray("authenticators") else JSONArray()
                    val fidoAAIDsJsonArray = if (!json.isNull("fidoAAIDs")) json.getJSONArray("fidoAAIDs") else JSONArray()

                    mResponseInfo.resultCode = getJsonStringData(json, "result")
                    mResponseInfo.resultMsg = getJsonStringData(json, "resultMsg")

                    //authenticators
                    for (i in 0 until authenticatorsJsonArray.length()) {

                        // Every element must be a JSON object. A string element makes the cast
                        // throw, and the whole request then ends as "99".
                        val authenticatorsJsonObject = authenticatorsJsonArray.get(i) as JSONObject
                        //keyID
                        val valueKeyID = if (!authenticatorsJsonObject.isNull("keyID")) authenticatorsJsonObject.getString("keyID") else ""
                        //aaID
                        val valueAaID = if (!authenticatorsJsonObject.isNull("aaID")) authenticatorsJsonObject.getString("aaID") else ""
                        // A missing or null keyID or aaID is stored as "". For example,
                        // {"aaID":"X"} becomes RespAuthenticator("", "X").
                        authenticators.add(RespAuthenticator(valueKeyID, valueAaID))
                    }
                    //fidoAAIDs
                    for (i in 0 until fidoAAIDsJsonArray.length()) {

                        // Each fidoAAIDs entry is read as a string, and non-string values are
                        // converted by getString.
                        val fidoAAIDsJsonObject = fidoAAIDsJsonArray.getString(i)
                        fidoAAIDs.add(fidoAAIDsJsonObject)
                    }

                    NAFidoLog.log(">>> authenticators = $authenticators")
                    NAFidoLog.log(">>> fidoAAIDs = $fidoAAIDs")

                    // New lists replace the old ones rather than being cleared and refilled, so
                    // earlier authenticator results are dropped as a whole.
                    mResponseInfo.authenticators = authenticators
                    mResponseInfo.fidoAAIDs = fidoAAIDs

                    // Compared with != here, which has the same meaning as the equals checks in
                    // the other tasks.
                    if (mResponseInfo.resultCode != "0") result = "99"
                }
                else {
                    response.close()
                    mResponseInfo.resultCode = "99"
                    result = "99"
                }

            } catch (e: Exception) {

                ErrorLogUtil.logError(">>> ", e, NAFidoLog)
                result = "99"
                mResponseInfo.resultCode = "99"
                mResponseInfo.resultMsg = e.toString()
            }

            return result
        }

        override fun onPostExecute(result: String) {
            if (result == "0") {

                if (mHttpRequestListener != null) {
                    // This overload receives the NAAppPassAuthenticatorResult from
                    // getAuthenticators and no requestType.
                    mHttpRequestListener!!.onHttpRequestSuccess(mResponseInfo, listener)
                }
            }
            else {

                if (mHttpRequestListener != null) {
                    mHttpRequestListener!!.onHttpRequestError(mResponseInfo, listener)
                }
            }
        }
    }

    /**
     * Fills resultCode, resultMsg, appID, token, loginIdType and the three policy lists of the
     * given ResponseInfo from a registration or authentication reply. Parse errors are thrown to
     * the caller; the tasks above catch them and report "99".
     */
    @Throws(JSONException::class)
    fun parseRegData(responseInfo: ResponseInfo, responseString: String) {
        NAFidoLog.logT("NAFidoHttpOpenAPIManager parseRegData()")

        // An empty or malformed string throws JSONException here, before any field of responseInfo
        // changes.
        val jsonObject = JSONObject(responseString)
        responseInfo.resultCode = getJsonStringData(jsonObject, "result")
        responseInfo.resultMsg = getJsonStringData(jsonObject, "resultMsg")
        responseInfo.appID = getJsonStringData(jsonObject, "appID")
        responseInfo.token = getJsonStringData(jsonObject, "token")
        responseInfo.loginIdType = getJsonStringData(jsonObject, "loginIdType")

        // "policy" is optional. When it is absent, the three lists below stay empty.
        // Cleared before refilling, so repeated calls on the same ResponseInfo do not add up
        // entries.
        responseInfo.acceptedAaidList.clear()
        responseInfo.rejectUserIdList.clear()
        responseInfo.rejectUUIDList.clear()

        if (!jsonObject.isNull("policy")) {

            val policyObject = jsonObject.getJSONObject("policy")

            // If "policy" is present, both "accepted" and "disallowed" are required. A missing one
            // throws after the list clearing above has already happened.
            val acceptedObject = policyObject.getJSONArray("accepted")
            val disallowedObject = policyObject.getJSONArray("disallowed")

            // Entries of "disallowed" are read by position: index 0 supplies rejectUserIds and
            // index 1 supplies rejectUUIDs. An index beyond the array end counts as null, so a
            // one-element array leaves rejectUUIDList empty.
            val firstDisallowed = if (disallowedObject.isNull(0)) null else disallowedObject.getJSONObject(0)
            val secondDisallowed = if (disallowedObject.isNull(1)) null else disallowedObject.getJSONObject(1)

            // For example, "accepted":["A","B"] gives acceptedAaidList [A, B] in the same order.
            for (i in 0 until acceptedObject.length()) {
                responseInfo.acceptedAaidList.add(acceptedObject.getString(i))
            }
            NAFidoLog.log(">>> acceptedAaidList = ${responseInfo.acceptedAaidList}")

            // When the first disallowed object exists, it must contain "rejectUserIds"; otherwise
            // getJSONArray throws and the whole parse fails.
            if (firstDisallowed != null) {
                val rejectUserIdsObject = firstDisallowed.getJSONArray("rejectUserIds")
                if (rejectUserIdsObject != null) {
                    for (i in 0 until rejectUserIdsObject.length()) {
                        responseInfo.rejectUserIdList.add(rejectUserIdsObject.getString(i))
                    }
                    NAFidoLog.log(">>> ${responseInfo.rejectUserIdList}")
                }
            }
            // The second disallowed object is handled the same way, but its key is "rejectUUIDs".
            if (secondDisallowed != null) {
                val rejectUUIDsObject = secondDisallowed.getJSONArray("rejectUUIDs")
                if (rejectUUIDsObject != null) {
                    for (i in 0 until rejectUUIDsObject.length()) {
                        responseInfo.rejectUUIDList.add(rejectUUIDsObject.getString(i))
                    }
                    NAFidoLog.log(">>> ${responseInfo.rejectUUIDList}")
                }
            }
        }
    }
}
