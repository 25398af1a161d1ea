/*
 * Links each authenticator AAID code to a name string resource and an icon drawable, with NOTTHING
 * as the empty fallback. parse and code convert in both directions for the three real entries: an
 * unknown code parses to NOTTHING, and NOTTHING maps to "". The literals must stay equal to those
 * in FIDO_AAIDS.
 */
package com.cyvotec.naonpasslib.fido.datastore

import com.cyvotec.naonpasslib.R

/**
 * data is a var on an enum entry, so any value assigned to it is shared by every user of that
 * single entry instance.
 */
public enum class FIDO_AUTHENTICATOR(val code: String, val nameRes: Int, val iconRes: Int, var data: String = "") {
    NOTTHING    ("", 0, 0),
    FINGERPRINT ("0000#0002", R.string.fido_authenticator_fp0,       R.drawable.fido_bt_finger),
    PASSCODE    ("0000#0004", R.string.fido_authenticator_pin,       R.drawable.fido_bt_pin),
    PATTERN     ("0000#0008", R.string.fido_authenticator_pattern,   R.drawable.fido_bt_pattern);

    companion object {
        /**
         * Exact string match, e.g. "0000#0004" gives PASSCODE, while any other text, including "",
         * gives NOTTHING.
         */
        fun parse(code: String) : FIDO_AUTHENTICATOR {
            return when(code) {
                "0000#0002" -> FINGERPRINT
                "0000#0004" -> PASSCODE
                "0000#0008" -> PATTERN
                else        -> NOTTHING
            }
        }

        fun code(obj: FIDO_AUTHENTICATOR) : String {
            return when(obj) {
                FINGERPRINT -> "0000#0002"
                PASSCODE    -> "0000#0004"
                PATTERN     -> "0000#0008"
                else        -> ""
            }
        }
    }
}
