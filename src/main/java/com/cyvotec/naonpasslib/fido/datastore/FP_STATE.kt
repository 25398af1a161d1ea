/*
 * Fingerprint availability levels: not supported (0), not enrolled (1) and enrolled (2).
 */
package com.cyvotec.naonpasslib.fido.datastore

object FP_STATE {
    const val TYPE_NOT_SUPPORTED = 0
    const val TYPE_NOT_ENROLL = 1
    const val TYPE_ENROLL = 2
}
