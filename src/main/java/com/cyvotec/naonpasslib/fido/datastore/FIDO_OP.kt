/*
 * Integer codes for registration (0), authentication (1) and deregistration (2).
 */
package com.cyvotec.naonpasslib.fido.datastore

object FIDO_OP {
    const val REG     :Int = 0
    const val AUTH    :Int = 1
    const val DEREG   :Int = 2
}
