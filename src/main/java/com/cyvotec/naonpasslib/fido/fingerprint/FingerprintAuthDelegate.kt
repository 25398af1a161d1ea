package com.cyvotec.naonpasslib.fido.fingerprint

import org.json.JSONObject

/**
 * Result of FingerprintAuth.execute: success with the result JSON, or an error code and message.
 */
interface FingerprintAuthDelegate {
    fun success(jsuccess: JSONObject)
    fun error(errorCode: Int, error: String?)
}
