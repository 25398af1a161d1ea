/*
 * Holds one user's gateway login settings in mutable fields that default to blank, false or zero,
 * so an instance can be built empty and filled later; NAAppPassManager writes the gateway domain
 * into gwDomain and the matched authenticator code into aaID.
 */
package com.cyvotec.naonpasslib.fido

data class FidoLoginInfo (
    var gwDomain: String = "",
    var sslSupport: Boolean = false,
    var sslPort: String = "",
    var language: String = "",
    var gwMobilePushDomain: String = "",
    var gwMobileDomain: String = "",
    var userId : String = "",
    var password: String = "",
    var empId: String = "",
    var cmpId: String = "",
    var deptId: String = "",
    var skinColorIndex: Int = 0,
    var autoLogin: Boolean = false,
    var startScreenIndex: Int = 0,
    var shortcutScreenIndex: Int = 0,
    var gwLoginMethod: String = "",
    var deptName: String = "",
    var cmpName: String = "",
    var aaID: String = ""
)
