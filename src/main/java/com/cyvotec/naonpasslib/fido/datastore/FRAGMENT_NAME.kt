/*
 * Names of four fragments, each value spelled exactly like its constant name, so renaming a
 * constant does not change the string.
 */
package com.cyvotec.naonpasslib.fido.datastore

object FRAGMENT_NAME {
    const val SelectFragment        : String = "SelectFragment"
    const val FingerprintFragment   : String = "FingerprintFragment"
    const val PinFragment           : String = "PinFragment"
    const val PatternFragment       : String = "PatternFragment"
}
