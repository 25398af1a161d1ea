/*
 * Names each library action with a fully qualified string under the library package prefix,
 * exposed through the action property so callers use the string value rather than the enum name.
 */
package com.cyvotec.naonpasslib.fido.datastore

public enum class FIDO_ACTION(val action: String) {
    register            ("com.cyvotec.naonpasslib.fido.register"),
    authentication      ("com.cyvotec.naonpasslib.fido.autentication"),
    deregister          ("com.cyvotec.naonpasslib.fido.deregister"),
    authwebview         ("com.cyvotec.naonpasslib.fido.authwebview"),
    authenticationForPC ("com.cyvotec.naonpasslib.fido.authenticationForPC"),
    getAuthenticator    ("com.cyvotec.naonpasslib.fido.getAuthenticator")
}
