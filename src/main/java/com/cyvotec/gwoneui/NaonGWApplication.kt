/*
 * Sets up process-wide state when the app process starts. The application context is handed to the
 * shared NAProperties before any other property is touched. Default connection and language
 * settings are seeded while isFirstAppExe is false, and then AppInitializer runs. Next it picks
 * the base directory for the download, mobile-image and image-cache roots in ConstDefine from
 * AppConfig.isScopedStorage, and logs the resulting paths and user agents.
 */
package com.cyvotec.gwoneui

import android.app.Application
import android.os.Environment
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NALanguage
import config.AppConfig
import startup.AppInitializer
import app.util3.FileLogger

class NaonGWApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        com.cyvotec.gwoneui.datastore.NAProperties.shared.context = this

        val appConfig = AppConfig

        // The three defaults are written only while the flag reads false, and the flag is set
        // last, after all three.
        if (!com.cyvotec.gwoneui.datastore.NAProperties.shared.isFirstAppExe) {
            // 최초 실행
            com.cyvotec.gwoneui.datastore.NAProperties.shared.gwDomain = "gw.groupware.example";
            com.cyvotec.gwoneui.datastore.NAProperties.shared.sslSupport = true;
            com.cyvotec.gwoneui.datastore.NAProperties.shared.currLanguage =
                    NALanguage("ko", "한국어");

            com.cyvotec.gwoneui.datastore.NAProperties.shared.isFirstAppExe = true;
        }

        AppInitializer.getInstance().init(this)

        var rootPath: String
        var externalPath: String
        // Both branches append the same three folder names, and only the base differs: app-private
        // filesDir when scoped storage is on, the external storage root otherwise.
        if (appConfig.isScopedStorage) {
            rootPath = filesDir.toString() + "/NaonGW"
            ConstDefine.downloadRoot = rootPath

            rootPath = filesDir.toString() + "/MobileImage"
            ConstDefine.mobileImagePath = rootPath

            rootPath = filesDir.toString() + "/NaonMobile"
            ConstDefine.imageCacheDirectory = rootPath
        } else {
            val extStorage = Environment.getExternalStorageDirectory()
            // A null external directory gives an empty base, which leaves the roots as bare
            // absolute names such as "/MobileImage".
            externalPath = extStorage?.path ?: ""

            rootPath = externalPath + "/NaonGW"
            ConstDefine.downloadRoot = rootPath

            rootPath = externalPath + "/MobileImage"
            ConstDefine.mobileImagePath = rootPath

            rootPath = externalPath + "/NaonMobile"
            ConstDefine.imageCacheDirectory = rootPath
        }

        // From here on rootPath only holds values to log, and nothing below changes any
        // ConstDefine root.
        FileLogger.writeLog(31, "isScopedStorage : " + appConfig.isScopedStorage)

        // The app's external files directory is logged but is not used for any of the roots set
        // above.
        val outputDirectory = getExternalFilesDir("")
        FileLogger.writeLog(31, "getExternalFilesDir = ${outputDirectory?.path}")

        rootPath = ConstDefine.downloadRoot
        FileLogger.writeLog(31, "ConstDefine.downloadRoot = $rootPath")

        rootPath = ConstDefine.UserAgent
        FileLogger.writeLog(31, "UserAgent = $rootPath")

        rootPath = ConstDefine.webviewUserAgent
        FileLogger.writeLog(31, "getWebviewUserAgent = $rootPath")
    }

    override fun onTerminate() {
        FileLogger.debug("---------------onTerminate");
        super.onTerminate();
    }

}
