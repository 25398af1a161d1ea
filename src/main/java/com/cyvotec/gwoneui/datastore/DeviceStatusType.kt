/*
 * Device status, each constant carrying its one-letter code, U or S.
 */
package com.cyvotec.gwoneui.datastore

enum class DeviceStatusType(val value: String)  {
    use("U"),
    stop("S")
}
