/*
 * Keeps app-wide state in one singleton: a certification token, a push payload, and lists of
 * languages, skin colors, menus and departments that every caller shares. Lists grow through the
 * add methods, or for languages are rebuilt by loadLanguageInfo from a JSON array string read from
 * NAProperties. Lookups return the first match by key or the element at an index. setLocale turns
 * the current language code into a Locale and applies it process-wide and to one context's
 * resources.
 */
package com.cyvotec.gwoneui.datastore

import android.content.Context
import android.content.res.Configuration

import app.util3.FileLogger

import app.util.CommonUtils

import com.cyvotec.gwoneui.push.NAFcmPushData

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object NADataStore {
    /**
     * shared and sharedInstance() both return this object, giving Java code a handle to it.
     */
    @JvmStatic
    val shared = NADataStore
    @JvmName("sharedInstance")
    fun getShared() = this

    var certifyToken: String? = null
        set(value) {
            field = value
        }

    var fcmPushData: NAFcmPushData? = null
        set(value) {
            field = value
        }

    @JvmStatic
    var languageList: MutableList<NALanguage> = ArrayList()
        set(value) {
            field = value
        }

    @JvmStatic
    var skinColorList: MutableList<NASkinColor> = ArrayList()
    set(value) {
        field = value
    }

    @JvmStatic
    var gwMenuList: MutableList<NAGwMenu> = ArrayList()
        set(value) {
            field = value
        }

    @JvmStatic
    var departmentList: MutableList<NADepartment> = ArrayList()
        set(value) {
            field = value
        }

    /**
     * setLocale reads this array by position, so reordering it changes which code maps to which
     * Locale.
     */
    private val LANG_CODE = arrayOf("ko", "en", "ja", "zh", "vi")


    @JvmStatic
    fun setLocale(context: Context?) {
        if (context == null) {
            return
        }

        var locale: Locale? = null
        val setLang = NAProperties.currLanguage.code

        // An empty or unknown code falls back to Korean; e.g. "fr" reaches the last branch and
        // yields Locale.KOREA.
        locale = if (setLang == LANG_CODE[0] || setLang == "") {
            Locale.KOREA
        } else if (setLang == LANG_CODE[1]) {
            Locale.ENGLISH
        } else if (setLang == LANG_CODE[2]) {
            Locale.JAPAN
        } else if (setLang == LANG_CODE[3]) {
            Locale.CHINA
        } else if (setLang == LANG_CODE[4]) {
            Locale(LANG_CODE[4])
        } else {
            Locale.KOREA
        }

        Locale.setDefault(locale)

        val config = Configuration()
        config.locale = locale
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }


    fun addLanguage(language: NALanguage) {
        languageList.add(language)
    }


    fun addSkinColor(skinColor: NASkinColor) {
        skinColorList.add(skinColor)
    }


    fun addGwMenu(menu: NAGwMenu) {
        gwMenuList.add(menu)
    }


    fun addDepartment(department: NADepartment) {
        departmentList.add(department)
    }


    /**
     * Key lookups return the earliest match or null; later duplicates are never reached.
     */
    fun findDepartment(deptId: String): NADepartment? {
        return departmentList.firstOrNull(){ it.deptId == deptId }
    }

    fun findDepartmentWithCmpId(cmpId: String): NADepartment? {
        return departmentList.firstOrNull(){ it.cmpId == cmpId }
    }


    fun findLangauge(code: String): NALanguage? {
        return languageList.firstOrNull(){ it.code == code }

    }

    /**
     * Index lookups throw when index is outside 0 until size instead of returning null.
     */
    fun findLangauge(index: Int): NALanguage {
        return languageList[index]
    }


    fun findSkinColor(index: Int): NASkinColor {
        return skinColorList[index]
    }


    fun findGwMenu(meueCd: String): NAGwMenu? {
        return gwMenuList.firstOrNull(){ it.menuCd == meueCd }
    }

    fun findGwMenu(index: Int): NAGwMenu {
        return gwMenuList[index]
    }


    /**
     * A null or empty string returns early and keeps the current list.
     */
    fun loadLanguageInfo() {
        var languageListInfo = NAProperties.shared.languageListInfo
        if (languageListInfo == null || languageListInfo.isEmpty()) {
            return
        }

        try {
            // Clearing comes before parsing, so bad JSON leaves the list empty or partly filled
            // and the error is only logged.
            languageList.clear()

            var obj: JSONObject? = null
            var name: String? = null
            var code: String? = null

            val jsonArray = JSONArray(languageListInfo)
            val jsonArraySize = jsonArray.length()
            if (jsonArraySize > 0) {
                for (i in 0 until jsonArraySize) {
                    obj = jsonArray.getJSONObject(i)
                    // E.g. [{"name":"English","code":"en"}] adds one NALanguage with code "en".
                    name = CommonUtils.optString(obj, "name")
                    code = CommonUtils.optString(obj, "code")

                    val language = NALanguage()
                    language.name = name
                    language.code = code

                    languageList.add(language)
                }
            }
        } catch (e: Exception) {
            FileLogger.writeLog(31, e.toString())
        }

    }


}
