/*
 * Declares the callbacks for the outcome of an HTTP exchange: each outcome, error or success, has
 * one overload with a return code and parsed BaseResponse, and one with only an authenticator
 * result.
 */
package com.cyvotec.naonpasslib.fido.http

import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.gson.response.BaseResponse

interface HttpConnectionListener {

    fun onHttpRequestError(info: ResponseInfo, retCode: Int, response: BaseResponse , result: NAAppPassManager.NAAppPassResult? = null)

    fun onHttpRequestError(info: ResponseInfo, result: NAAppPassManager.NAAppPassAuthenticatorResult? = null)

    fun onHttpRequestSuccess(info: ResponseInfo, retCode: Int, response: BaseResponse , result: NAAppPassManager.NAAppPassResult? = null)

    fun onHttpRequestSuccess(info: ResponseInfo, result: NAAppPassManager.NAAppPassAuthenticatorResult? = null)

}
