/*
 * Context a FIDO flow runs in: none, login, settings or pcAuth.
 */
package com.cyvotec.gwoneui.datastore

enum class FidoStatus{
    none,
    login,
    settings,
    pcAuth
}
