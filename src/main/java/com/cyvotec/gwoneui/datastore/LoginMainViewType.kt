/*
 * Two login-flow entry views: launcher or login.
 */
package com.cyvotec.gwoneui.datastore

enum class LoginMainViewType {
    launcher,
    login
}
