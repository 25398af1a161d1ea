/*
 * String result codes, with success as "0" and failure as "99".
 */
package com.cyvotec.naonpasslib.fido.datastore

object FIDO_HTTP {
    const val SUCCESS : String = "0"
    const val FAIL    : String = "99"
}
