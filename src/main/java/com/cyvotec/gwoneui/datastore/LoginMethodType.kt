/*
 * Login methods: idpw or one of four bio_ variants.
 */
package com.cyvotec.gwoneui.datastore

enum class LoginMethodType {
    idpw,
    bio_faceid,
    bio_fingerprint,
    bio_passcode,
    bio_pattern
}
