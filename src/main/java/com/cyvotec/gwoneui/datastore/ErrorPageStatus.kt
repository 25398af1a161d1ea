/*
 * Three error page kinds: server, network disconnect, anything else.
 */
package com.cyvotec.gwoneui.datastore

enum class ErrorPageStatus {
    server_error,
    net_disconnect_error,
    other_error
}
