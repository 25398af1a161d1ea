/*
 * Two application code strings, each spelled exactly like its constant name.
 */
package com.cyvotec.naonpasslib.fido.datastore

object FIDO_APPCODE {
    const val GWMSGR = "GWMSGR"
    const val GWMOBL = "GWMOBL"
}
