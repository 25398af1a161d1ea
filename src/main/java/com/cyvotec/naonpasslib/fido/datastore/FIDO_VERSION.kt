/*
 * Two variants, EMPID and DOMAIN, with ordinals following declaration order.
 */
package com.cyvotec.naonpasslib.fido.datastore

enum class FIDO_VERSION {
    EMPID,
    DOMAIN
}
