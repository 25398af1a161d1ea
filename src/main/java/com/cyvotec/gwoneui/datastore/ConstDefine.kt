package com.cyvotec.gwoneui.datastore

import app.util3.CommonUtil
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

object ConstDefine {
    const val HTTP = "http"
    const val HTTPS = "https"

    object Config {
        const val ProgressDialogIsCancelable = false
    }
    object Package {
        var NaonTalk = "com.cyvotec.gwwebmsgr"
        var GWOTP = "com.cyvotec.gwotp"
    }
    object Key {
        var PACKAGE = "PACKAGE"
    }
    object AppCode {
        var AGWMOBL = "AGWMOBL"
        var IGWMOBL = "IGWMOBL"
        var AGWMSGR = "AGWMSGR"
        var IGWMSGR = "IGWMSGR"
        var AGWSCNR = "AGWSCNR"
        var IGWSCNR = "IGWSCNR"
    }
    object BroadcastMessage {
        const val CaldavEndSync = "com.cyvotec.naongw.broadcast.CALDAV_END_SYNC"
        const val CarddavEndSync = "com.cyvotec.naongw.broadcast.CARDDAV_END_SYNC"
        const val CaldavStartSync = "com.cyvotec.naongw.broadcast.CALDAV_START_SYNC"
        const val CarddavStartSync = "com.cyvotec.naongw.broadcast.CARDDAV_START_SYNC"
        const val SYNC_AUTH_ERROR = "com.cyvotec.naongw.broadcast.SYNC_AUTH_ERROR"
    }
    object Sync {
        @JvmStatic
        val SECTION_SYNC_PEROID = 0
        @JvmStatic
        val SECTION_NORMAL = 1
        const val CALENDAR_AUTHORITY = "com.android.calendar"
        const val CONTACTS_AUTHORITY = "com.android.contacts"
    }
    object LogoutResult {
        const val APP_LOGOUT = 0
        const val GW_SESSION_TIMEOUT = 1
        const val APP_SESSION_TIMEOUT = 2
        const val AFFLIATES_RELOGIN = 3
        const val CHANGE_DEPARTMENT = 4
        const val GW_MOBILE_JWT_ERROR = 6
    }
    object FidoMode {
        const val INIT = -1
        const val ID_PW = 0
        const val BIOMETRICS = 1
    }
    object PushType {
        const val FAU = "FAU"
        const val FAU_MSG = "FAU_MSG"
    }

    object MobileApp {
        object PakageName {
            const val GWWebMsgr = "com.cyvotec.gwwebmsgr"
        }
        object ClassName {
            const val GWWebMsgr = "com.cyvotec.gwwebmsgr.ui.MainFragmentActivity"
        }

        val packageNameList = arrayListOf(
                PakageName.GWWebMsgr
        )
        val classNameList = arrayListOf(
                ClassName.GWWebMsgr
        )
    }

    object PushMessage {
        const val TYPE_SETTING = "SETTING"
        const val TYPE_SIG = "SIG"
        const val TYPE_EML = "EML"
        const val TYPE_NOT = "NOT"
        const val TYPE_SYNC = "SYNC"
    }

    object PushAppCode {
        const val GWMSGR = "01"
        const val GWMOBILE = "02"
    }

    object PushAppPlatformCD {
        const val ANDROID = "A"
        const val  IOS = "I"
    }

    object Result {
        const val Success = "SUCCESS"
        const val Fail = "FAIL"
    }
    object RequestCode {
        const val SETTING_SSL = 1002
        const val CONTACTS_BACKUP_COMPLETE = 10002
        const val FILE_UPLOAD_LIST = 2001
        const val FILE_UPLOAD_DLG = 2003
        const val SELECT_FILE = 2008
        const val SELECT_IMAGE = 2009
        const val TAKE_CAMERA = 2010
        const val TAKE_VIDEO = 2011
        const val SELECT_VIDEO_FILE = 2012
        const val ADRESSBOOK_ATTACH_USERS = 3010
        const val SHOW_SKINCOLOR_SETTING = 3020
        const val FILE_UPLOAD_VIEW = 60000
        const val FILE_DOWNLOAD_VIEW = 60001
        const val FILE_SHARE_UPLOAD_VIEW = 60002
        const val SELECT_FILE_SAF = 60004
        const val QRCODE = 2020
        const val EMAIL_AUTH = 5000
        const val PC_EMAIL_AUTH = 5001
        const val LOCATION_PERMISSION = 9100
        const val SELECT_GWSCANNER_IMAGELIST = 3001
    }

    object Notify {
        var pushMsgReceived = ""
        var reqFidoAutenticationFromPC = ""
        var openBrowser = ""
        var runPushMsgSettings = ""
        var runBioSettings = ""
        var runAppManageSettings = ""
        var runCaldavCarddavSync = ""
    }

    object ExtraParams {
        const val title = "title"
        const val url = "url"
        const val login = "login"
        const val reload = "reload"
        const val exit = "exit"
        const val userID = "userID"
        const val userPW = "userPW"
        const val attachUserList = "attachUserList"
        const val webViewMode = "webViewMode"
        const val hiddenNavigationbar = "hiddenNavigationbar"
        const val cancelBackPressed = "cancelBackPressed"
        const val jwtErrorMessage = "jwtErrorMessage"
        const val noDisturbance = "NoDisturbance"
        const val attachTabSort = "attachTabSort"
    }

    val HTTP_USER_AGENT = "mobileApps/android"
    val URL_SCHEME_NAONTALK = "naon-messenger"
    val URL_SCHEME_NAONCALL = "naon-call"
    val GW_LANG_CODE_ARRAY = arrayOf<String>("ko, en, ja, zh, vi")
    val NAONTALK_APPSTORE_URL = ""

    val GW_URL_FILE_UPLOAD = "/ekp/service/file/moblAppsUpload"
    val OPA_GW_URL_GET_LOGIN = "/ekp/service/openapi/IF_HAPP_001_getLogin"
    val OPA_GW_URL_OPENAPI_CHECK = "/ekp/service/openapi/IF_HAPP_008_openApiCheck"
    val OPA_GW_URL_GET_APPLOGO = "/ekp/service/openapi/IF_HAPP_009_getAppLogo"
    val OPA_GW_URL_COMPANYLIST = "/ekp/service/openapi/IF_HAPP_005_mobileAdditionalCheck"
    val OPA_GW_URL_LANGLIST = "/ekp/service/openapi/IF_HAPP_007_getLangList"
    val OPA_GW_URL_APP_VERSION = "/ekp/service/openapi/IF_HAPP_006_getAppVer"
    val OPA_GW_URL_SECUCERT_CONFIG = "/ekp/service/openapi/IF_GWER_020_checkSecuCertConfig"

    val OPA_GW_URL_LOGIN = "/ekp/service/openapi/IF_HAPP_000_mobileAppsLogin"
    val OPA_GW_URL_LOGOUT = "/ekp/service/openapi/IF_HAPP_003_mobileAppsLogout"
    val OPA_GW_URL_SIGN_LOGON = "/ekp/service/openapi/IF_GWER_signLogOn"
    val OPA_GW_URL_FIDO_USER_AUTH = ""


    val OPA_GW_URL_GET_HOLIDAYINFOLIST = "/ekp/service/openapi/IF_HAPP_016_getHolidayInfoList"

    /**
     * These paths end in "?", so query parameters are appended straight after them.
     */
    val OPA_PUSH_URL_LOGIN = "/ekp/service/openapi/IF_MPUSH_login?"
    val OPA_PUSH_URL_LOGOUT = "/ekp/service/openapi/IF_MPUSH_logout?"
    val OPA_PUSH_URL_GET_PUSHSETTINGINFO = "/ekp/service/openapi/IF_MPUSH_getPushSettingInfo?"
    val OPA_PUSH_URL_SET_MOBLNOTIINFO = "/ekp/service/openapi/IF_MPUSH_setMoblNotiInfo?"
    val OPA_PUSH_URL_GET_PUSHVERINFO = ""

    @JvmStatic
    val URL_MAIL_LIST = "/moblmain/moeml/emlMain?action=emlList"
    @JvmStatic
    val URL_NOTE_LIST = "/moblmain/monot/notMain?action=noteList"

    /**
     * This runs in the loaded page and needs jQuery's $ and an element with id mainMenuList.
     * Disabled menu items are skipped. An empty count becomes 0; otherwise the text is kept as is.
     * The script returns an array of menu objects.
     */
    @JvmStatic
    val javascriptMenuString = "javascript:(function() {\n" +
            "                    var outResults = [];\n" +
            "                    let menuList = $('#mainMenuList').find(\"li:not(.ui-state-disabled)\");\n" +
            "                    \n" +
            "                    $.each(menuList, function(i, thisLi){\n" +
            "                        var menuId = $(thisLi).attr('data-menu-id');\n" +
            "                        var menuCd = $(thisLi).attr('data-sys-menu-cd');\n" +
            "                        var aTag = $(thisLi).children('a');\n" +
            "                        var menuUrl = aTag.attr('data-menu-url');\n" +
            "                        let title = aTag.children('.el').text();\n" +
            "                        var count = aTag.children('.svc').text();\n" +
            "                        count = count=='' ? 0 : count\n" +
            "                        //let str = i+'/'+menuList.length+','+title+'['+(count=='' ? 0 : count)+'],'+menuCd+','+menuId+','+menuUrl;\n" +
            "                        //console.log(str);\n" +
            "\n" +
            "                        let menu = {\n" +
            "                            'menuId': menuId,\n" +
            "                            'menuCd': menuCd,\n" +
            "                            'menuUrl': menuUrl,\n" +
            "                            'title': title,\n" +
            "                            'count': count,\n" +
            "                        }\n" +
            "                        outResults.push(menu);\n" +
            "                    });\n" +
            "                    return outResults;\n" +
            "                })()\n" +
            "        "

    /**
     * The script returns null when NAHybridApp.version is missing or falsy. Otherwise it returns
     * an object holding that version.
     */
    @JvmStatic
    val javascriptVersionString = "javascript:(function() {\n" +
            "                if(NAHybridApp.version){\n" +
            "                    return {'version': NAHybridApp.version};\n" +
            "                }\n" +
            "                return null;\n" +
            "            })()\n" +
            "        "

    @JvmStatic
    var downloadRoot = ""
    var mobileImagePath = ""
    var imageCacheDirectory = ""
    var AppUserAgent = "mobileApps/android"
    /**
     * Built once when the object is first used. Later changes to AppUserAgent are not picked up.
     * If the "http.agent" property is unset, the text "null" leads the value.
     */
    @JvmStatic
    var UserAgent = System.getProperty("http.agent") + ";" + AppUserAgent
    // The stored value is kept, but reads always yield UserAgent
    @JvmStatic
    var webviewUserAgent: String = ""
        get() {
            return UserAgent
        }
    @JvmStatic
    var exceptionWebUrls = arrayListOf(
            "/ekp/common/error/mobileError.jsp"
    )
    @JvmStatic
    var exceptionNativeUrls = arrayListOf(
            "/common/error/error.jsp", "/common/error/badRequest.jsp"
            , "/common/error/unauthorized.jsp", "/common/error/forbidden.jsp", "/common/error/notFound.jsp"
            , "/common/error/internalServer.jsp"
    )

    /**
     * Entries are compared exactly against the lowercased extension, so they must be lowercase or
     * they can never match.
     */
    @JvmStatic
    var exceptionExts = arrayListOf(
            "ico", "jpg", "jpeg", "gif", "png", "css"
    )

    /**
     * Rebuilt on each access from mobileDomain, so it follows the current SSL and domain settings.
     */
    val appStoreUrl: String @JvmStatic get() = "${mobileDomain}/ekp/moblmain/pas/pas/pasMain"

    /**
     * The scheme and port follow NAProperties on every call. With an empty host, gwDomain is used;
     * otherwise the given host is inserted exactly as passed.
     */
    @JvmStatic
    fun getDomain(host:String=""): String {
        val ssl = NAProperties.shared.sslSupport
        val protocol = if (ssl) HTTPS else HTTP

        val sslPort = NAProperties.shared.sslPort
        // A port is appended only under SSL, and only when it is neither empty nor "443". Plain
        // HTTP never gets one. For example, sslPort "8443" adds ":8443", while "443" or "" adds
        // nothing.
        val port = if (ssl && sslPort.isNotEmpty() && sslPort != "443") ":${sslPort}" else ""

        val baseDomain = if (host.isEmpty())
            "${protocol}://${NAProperties.shared.gwDomain}"
        else
            "${protocol}://${host}"

        return "${baseDomain}${port}"
    }

    /**
     * Both getters join mobileDomain with a path from NAProperties at read time. An empty path
     * leaves just the domain.
     */
    val gwHomeUrl: String @JvmStatic get() = "${mobileDomain}${NAProperties.shared.gwHomeUrl}"
    val gwPostUrl: String @JvmStatic get() = "${mobileDomain}${NAProperties.shared.shortcutMainUrl}"


    /**
     * This uses the same scheme and port rule as getDomain, but with gwMobileDomain. It is rebuilt
     * on every read, so the URLs derived from it track property changes.
     */
    val mobileDomain: String @JvmStatic get() {
        val ssl = NAProperties.shared.sslSupport
        val protocol = if (ssl) HTTPS else HTTP

        val sslPort = NAProperties.shared.sslPort
        val port = if (ssl && sslPort.isNotEmpty() && sslPort != "443") ":${sslPort}" else ""

        return "${protocol}://${NAProperties.shared.gwMobileDomain}${port}"
    }

    /**
     * The extension is taken from the URL path, so a query string such as "?v=1" does not affect
     * it. A malformed URL yields "", which matches no entry.
     */
    @JvmStatic
    fun isExceptionExts(url: String): Boolean {
        val found = exceptionExts.firstOrNull {
                    var ext = try {
                        // The extension is lowercased before comparing, so "PNG" matches "png".
                        // New entries in exceptionExts must therefore be lowercase.
                        CommonUtil.getFileExtension(URL(url).path).lowercase(Locale.getDefault())
                    } catch (e: MalformedURLException) {
                        ""
                    }

                    it == ext
        }
        return !found.isNullOrEmpty()
    }

    /**
     * The check is a case-sensitive substring match anywhere in the URL, including its query.
     */
    @JvmStatic
    fun isExceptionNativeUrls(url: String): Boolean {
        val found = exceptionNativeUrls.firstOrNull {
                    url.contains(it)
        }
        return !found.isNullOrEmpty()
    }

    /**
     * Same rule as the native list: a case-sensitive substring match anywhere in the URL.
     */
    @JvmStatic
    fun isExceptionWebUrls(url: String): Boolean {
        val found = exceptionWebUrls.firstOrNull {
                    url.contains(it)
                }
        return !found.isNullOrEmpty()
    }

    @JvmStatic
    fun isGwHomeUrl(url: String): Boolean {
        // This is a prefix match, so any URL that starts with the base string counts. The
        // comparison is case-sensitive.
        val urlHome = gwHomeUrl
        return urlHome.length > 0 && url.startsWith(urlHome)
    }
    @JvmStatic
    fun isGwPostUrl(url: String): Boolean {
        // Same prefix rule as the check above, applied to the other base URL.
        val urlPost = gwPostUrl
        return urlPost.length > 0 && url.startsWith(urlPost)
    }
}
