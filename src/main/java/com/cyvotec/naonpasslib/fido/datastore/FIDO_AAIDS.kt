/*
 * AAID strings for fingerprint, PIN and pattern, identical to the codes in FIDO_AUTHENTICATOR.
 */
package com.cyvotec.naonpasslib.fido.datastore

object FIDO_AAIDS {
    const val FINGERPRINT : String = "0000#0002"
    const val PIN         : String = "0000#0004"
    const val PATTERN     : String = "0000#0008"
}
