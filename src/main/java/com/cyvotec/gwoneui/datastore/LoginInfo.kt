/*
 * Mutable data class of a user's domains, credentials, ids, names and preferences. Every field
 * defaults to an empty string, zero or false, so LoginInfo() is a blank record.
 */
package com.cyvotec.gwoneui.datastore

data class LoginInfo(
    var gwMobilePushDomain: String = "",
    var gwMobileDomain: String = "",
    var userId: String = "",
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
    var autoLoginFido: Boolean = false
)
