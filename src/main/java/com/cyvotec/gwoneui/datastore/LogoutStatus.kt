/*
 * Plain enum of logout causes, including session timeouts and JWT errors.
 */
package com.cyvotec.gwoneui.datastore

enum class LogoutStatus {
    none, appLogout,
    changeDepartment,
    gwSeseionTimeout,
    appSeseionTimeout,
    mobileJWTError,
    appLogoutWithHidddenLogin
}
