// The groupware stand-in's (GwStandIn) hybrid test page on the mobile web domain: a page of the
// logged-in user that calls the app's JavaScript bridge (window.JSInterface) - each plug-in action
// through excute(plugin, method, argsJson, callbackId) and each direct bridge method - and keeps the
// answers the app sends back through window.NAHybridApp. Each entry of `actions` is one tap.
package stubs.gw

object BridgePage : GwModule {
    const val PATH = "/ekp/moblview/hybrid/bridge"

    /** The page's actions, one a line: name, then the one bridge call it makes. */
    val actions = linkedMapOf(
        "ready" to "excuteEventListener('addEventListener', 'onDeviceReady')",
        "device" to "excute('Device', 'getDeviceInfo', '[]', '1')",
        "fullScreen" to "excute('App', 'setFullScreen', '[true]', '2')",
        "homeReload" to "excute('App', 'gwHomeReload', '[]', '3')",
        "fido" to "excute('Fido', 'userAuthResult', '[\"1\", \"cancelled\"]', '4')",
        "open" to "excute('InAppBrowser', 'open', '[\"{\\\\\"url\\\\\":\\\\\"%SELF%\\\\\"}\"]', '5')",
        "close" to "excute('InAppBrowser', 'close', '[{\"result\":\"done\"}]', '6')",
        "scan" to "excute('QRCode', 'startScan', '[]', '7')",
        "shared" to "excute('Share', 'getSharedInfo', '[]', '8')",
        "importContacts" to "excute('Contacts', 'importContacts', '[\"3\", 1]', '9')",
        "settings" to "excute('GwLink', 'excuteSettingPage', '[\"appMgr\"]', '10')",
        "portal" to "excute('GwLink', 'excutePortalLinkClick', '[\"{\\\\\"url\\\\\":\\\\\"%POST%\\\\\",\\\\\"target\\\\\":\\\\\"self\\\\\"}\"]', '11')",
        "location" to "excute('Location', 'checkLocation', '[]', '12')",
        "secondAuth" to "excute('M2ndAuth', 'authResult', '[\"-1\", \"\", \"\"]', '13')",
        "startApp" to "excute('StartApp', 'startApp', '[\"com.example.absent\", \"%APK%\"]', '14')",
        "jwtError" to "excute('App', 'mobileJWTError', '[\"E401\", \"Token expired\"]', '16')",
        "unknown" to "excute('Calendar', 'open', '[]', '15')",
        "shortcut" to "onClickWebShortcutIcon('post', 'Post', '%POST%')",
        "addressBook" to "openAdressbookPage('%HOME%')",
        "attachUsers" to "adressbookAttachUsers('kim,lee', 'D100')",
        "upload" to "upLoadFile('board', 'F100')",
        "windowClose" to "onWindowClose()",
        "mainHome" to "gotoMainHome()",
        "logout" to "webLogout()",
        "sessionTimeout" to "webSessionTimeout()",
    )

    override fun install(server: GwStandIn) {
        server.handle(PATH) { request ->
            val session = server.state.sessionOf(request)
                ?: return@handle GwReply.html("<html><body>Please log in again.</body></html>", 401)
            val base = "http://${server.mobileDomain}"
            val script = actions.entries.joinToString("\n") { (name, call) ->
                val js = call.replace("%POST%", base + server.state.postPath).replace("%HOME%", base + server.state.homePath)
                    .replace("%SELF%", base + PATH)
                    .replace("%APK%", base + FileEndpoints.APP + "1/app.apk")
                "  $name: function() { JSInterface.$js; },"
            }
            val buttons = actions.keys.joinToString("") { "<button onclick=\"actions.$it()\">$it</button>" }
            GwReply.html(
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Bridge</title><script>\n" +
                    "window.NAHybridApp = { version: '1.0', answers: [],\n" +
                    "  invokeSuccessCallback: function(id, args) { this.answers.push(['success', id, args]); },\n" +
                    "  invokeErrorCallback: function(id, args) { this.answers.push(['error', id, args]); },\n" +
                    "  invokeEventListenerCallback: function(name, args) { this.answers.push(['event', name, args]); } };\n" +
                    "var actions = {\n$script\n};\n</script></head><body><h1>${session.user.empName}</h1>$buttons</body></html>",
            )
        }
    }
}
