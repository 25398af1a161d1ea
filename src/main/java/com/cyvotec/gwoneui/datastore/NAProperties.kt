/*
 * Keeps app settings and login state in the default SharedPreferences, with each persisted
 * property reading or writing its key through the find and add helpers on every access. Nothing is
 * cached except plain vars such as prefix, isLogin and secuCertURL, and those last only as long as
 * the process. Keys built from prefix let one store hold several saved accounts: the flat keys
 * carry the current account, saveLoginInfo copies them under "domain.userId." keys, and
 * findLoginInfo reads those copies back. context must be assigned before any persisted property is
 * touched, and the methods that switch prefix set it back to "" before returning.
 */
package com.cyvotec.gwoneui.datastore

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.cyvotec.naonpasslib.fido.FidoLoginInfo

import security.NSTUtil

import java.util.LinkedHashSet

import app.util3.FileLogger.writeLog

import org.json.JSONObject

/**
 * Preferencemanager 를 통한 데이터 저장객체
 */
@SuppressLint("StaticFieldLeak")
object NAProperties {
    /**
     * Used only by createSharedPreferences; because it is lateinit, reading any persisted property
     * before this is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    @JvmStatic
    val shared = NAProperties
    /**
     * Renamed for the JVM because a function called getShared would otherwise clash with the
     * getter generated for shared.
     */
    @JvmName("sharedInstance")
    fun getShared() = this

    // 사용자별 설정 키 접두사 ("도메인.사용자ID.")
    var prefix = ""

    /**
     * uploadFileModuleName and uploadFolderID are plain in-memory fields, not stored in
     * preferences, so they start empty again in a new process.
     */
    @JvmStatic
    var uploadFileModuleName = ""
    @JvmStatic
    var uploadFolderID = ""

    /**
     * Each Boolean, Int and String property below reads its key on every get and commits on every
     * set; the second argument of the find call is what a missing key yields.
     */
    @JvmStatic
    var fidoAuthYN : Boolean
        get() = findBooleanProperty("fidoAuthYN", false)
        set(flag) { addBooleanProperty("fidoAuthYN", flag) }

    @JvmStatic
    var bioCertRegRequiredYN: Boolean  // Biometric 등록필요 여부
        get() = findBooleanProperty("bioCertRegRequiredYN", false)
        set(flag) { addBooleanProperty("bioCertRegRequiredYN", flag) }

    @JvmStatic
    var meCertRequiredYN: Boolean
        get() = findBooleanProperty("meCertRequiredYN", false)
        set(flag) { addBooleanProperty("meCertRequiredYN", flag) }

    @JvmStatic
    var currLanguage: NALanguage // 현재 선택된 언어
        get() {
            // A stored value is a JSON string; when none exists, the serialized form of a fresh
            // NALanguage is parsed instead, so the getter returns a default language rather than
            // failing.
            val defaultObj = NALanguage().toJSONObjectString()
            val jsonstr = findProperty("currLanguage", defaultObj)
            // A new object is built on every read, so changing its fields has no effect on storage
            // until it is assigned back through the setter.
            val currLanguage = NALanguage()
            currLanguage.parseJson(JSONObject(jsonstr))
            return currLanguage
        }
        set(language) { addProperty("currLanguage", language.toJSONObjectString()) }

    @JvmStatic
    var languageListInfo: String
        get() = findProperty("LanguageListInfo", "")
        set(value) { addProperty("LanguageListInfo", value) }

    @JvmStatic
    var shareUrl : String
        get() = findProperty("shareUrl", "")
        set(value) { addProperty("shareUrl", value) }


    @JvmStatic
    var noticeKind: Int
        get() = findIntProperty("noticeKind", 0)
        set(kind) { addIntProperty("noticeKind", kind) }

    @JvmStatic
    var holidaySetting: Boolean
        get() = findBooleanProperty("holidaySetting", false)
        set(bool) { addBooleanProperty("holidaySetting", bool) }

    /**
     * Keys built from prefix are resolved at the moment of access: with prefix empty this hits
     * "startScreenIndex", and with prefix "example.com.u1." it hits
     * "example.com.u1.startScreenIndex".
     */
    @JvmStatic
    var startScreenIndex: Int
        get() = findIntProperty("${prefix}startScreenIndex", 0)
        set(`val`) { addIntProperty("${prefix}startScreenIndex", `val`) }

    @JvmStatic
    var shortcutScreenIndex: Int
        get() = findIntProperty("${prefix}shortcutScreenIndex", 0)
        set(`val`) { addIntProperty("${prefix}shortcutScreenIndex", `val`) }

    @JvmStatic
    var shortcutMainUrl: String
        get() = findProperty("shortcutMainUrl", "")
        set(`val`) { addProperty("shortcutMainUrl", `val`) }

    @JvmStatic
    var skinColorIndex: Int
        get() = findIntProperty("${prefix}skinColorIndex", 0)
        set(`val`) { addIntProperty("${prefix}skinColorIndex", `val`) }

    @JvmStatic
    var autoLogin: Boolean
        get() = findBooleanProperty("${prefix}autoLogin", false)
        set(`val`) { addBooleanProperty("${prefix}autoLogin", `val`) }

    @JvmStatic
    var userAgentString: String
        get() {
            return findProperty("userAgentString", "")
        }
        set(`val`) {
            addProperty("userAgentString", `val`)
        }

    /**
     * startDate and endDate fall back to the fixed strings "0000" and "0600" when unset; both are
     * stored as text, not numbers.
     */
    @JvmStatic
    var startDate: String
        get() = findProperty("startDate", "0000")
        set(`val`) {
            addProperty("startDate", `val`)
        }

    @JvmStatic
    var endDate: String
        get() = findProperty("endDate", "0600")
        set(`val`) {
            addProperty("endDate", `val`)
        }

    @JvmStatic
    var personalInfoConsent: Boolean      // 개인정보취급방침 동의 여부
        get() = findBooleanProperty("personalInfoConsent", false)
        set(flag) { addBooleanProperty("personalInfoConsent", flag) }

    @JvmStatic
    var regFcmToken: String // register fcm Token
        get() = findProperty("regFcmToken", "")
        set(`val`) { addProperty("regFcmToken", `val`) }

    @JvmStatic
    var isRegisteredFcmToken : Boolean // for registering fcm Token
        get() = findBooleanProperty("isRegisteredFcmToken", false)
        set(flag) { addBooleanProperty("isRegisteredFcmToken", flag) }
    // The name the push callers write it under
    var registeredFcmToken: Boolean
        /**
         * Distinct JVM names are needed because isRegisteredFcmToken already compiles to a setter
         * named setRegisteredFcmToken, which this alias's default setter would duplicate.
         */
        @JvmName("registeredFcmTokenAlias") get() = isRegisteredFcmToken
        @JvmName("setRegisteredFcmTokenAlias") set(flag) { isRegisteredFcmToken = flag }

    /**
     * The only Boolean here whose default is true, so push counts as enabled until something
     * stores false.
     */
    @JvmStatic
    var pushEnable: Boolean
        get() = findBooleanProperty("pushEnable", true)
        set(flag) { addBooleanProperty("pushEnable", flag) }

    @JvmStatic
    var pushMsgReceived: Boolean
        get() = findBooleanProperty("pushMsgReceived", false)
        set(flag) { addBooleanProperty("pushMsgReceived", flag) }

    @JvmStatic
    var isDevMode: Boolean // DevelopMode
        get() = findBooleanProperty("isDevMode", false)
        set(flag) { addBooleanProperty("isDevMode", flag) }

    @JvmStatic
    var sessionExfired: Boolean
        get() = findBooleanProperty("sessionExfired", false)
        set(flag) { addBooleanProperty("sessionExfired", flag) }

    @JvmStatic
    var isFirstAppExe: Boolean // 첫번째 앱실행여부
        get() = findBooleanProperty("isFirstAppExe", false)
        set(flag) { addBooleanProperty("isFirstAppExe", flag) }

    /**
     * The key string is used exactly as written; changing its spelling would leave previously
     * saved values unread.
     */
    @JvmStatic
    var JSESSOINID : String
        get() = findProperty("JSESSOINID", "")
        set(str) { addProperty("JSESSOINID", str)}

    @JvmStatic
    var gwDomain: String
        get() = findProperty("gwDomain", "")
        set(domain) { addProperty("gwDomain", domain) }

    @JvmStatic
    var gwHomeUrl: String
        get() = findProperty("gwHomeUrl", "")
        set(value) { addProperty("gwHomeUrl", value) }

    @JvmStatic
    var gwMobileDomain: String
        get() = findProperty("${prefix}gwMobileDomain", "")
        set(value) { addProperty("${prefix}gwMobileDomain", value) }

    @JvmStatic
    var gwMobilePushDomain: String
        get() = findProperty("${prefix}gwMobilePushDomain", "")
        set(value) { addProperty("${prefix}gwMobilePushDomain", value) }

    @JvmStatic
    var sslSupport: Boolean
        get() = findBooleanProperty("sslSupport", false)
        set(flag) { addBooleanProperty("sslSupport", flag) }

    @JvmStatic
    var sslPort: String // 저장된 값이 없으면 443
        get() {
            // An empty stored value, whether never written or written as "", reads back as "443",
            // so assigning "" restores that default.
            val port = findProperty("sslPort", "")
            return if (port.isEmpty()) "443" else port
        }
        set(value) { addProperty("sslPort", value) }

    @JvmStatic
    var msgUseYN: Boolean
        get() = findBooleanProperty("msgUseYN", false)
        set(flag) { addBooleanProperty("msgUseYN", flag) }

    @JvmStatic
    var pushServerVersion: String
        get() = findProperty("pushServerVersion", "")
        set(value) { addProperty("pushServerVersion", value) }

    @JvmStatic
    var gwVer: String
        get() = findProperty("gwVer", "")
        set(version) { addProperty("gwVer", version) }

    /**
     * Stored under the key "lastLoginUserd", which differs from the property name; saveLoginInfo
     * writes the plaintext user id here, not the encrypted form.
     */
    @JvmStatic
    var lastLoginUserId: String
        get() = findProperty("lastLoginUserd", "")
        set(id) { addProperty("lastLoginUserd", id) }

    @JvmStatic
    var prevLoginDomain: String
        get() = findProperty("prevLoginDomain", "")
        set(value) { addProperty("prevLoginDomain", value) }

    @JvmStatic
    var prevLoginEmpId: String
        get() = findProperty("prevLoginEmpId", "")
        set(value) { addProperty("prevLoginEmpId", value) }

    /**
     * isLogin, autoLoginYN, logoutStatus and isGwIpBlocking live only in memory and start as false
     * in every new process.
     */
    @JvmStatic
    var isLogin = false
    // The name most callers use for isLogin
    var login: Boolean
        /**
         * Named separately because isLogin already owns the JVM setter setLogin, which this
         * property's default setter would repeat.
         */
        @JvmName("loginAlias") get() = isLogin
        @JvmName("setLoginAlias") set(value) { isLogin = value }
    @JvmStatic
    var autoLoginYN = false

    @JvmStatic
    var logoutStatus = false

    @JvmStatic
    var isGwIpBlocking = false
    // The name the login reply parser and the login screen use for isGwIpBlocking
    var gwIpBlocking: Boolean
        /**
         * Same JVM-name clash as login: isGwIpBlocking already compiles to setGwIpBlocking.
         */
        @JvmName("gwIpBlockingAlias") get() = isGwIpBlocking
        @JvmName("setGwIpBlockingAlias") set(value) { isGwIpBlocking = value }
    // Set from the security-certificate config reply: the second-auth page is required
    var secuCertUseYn: Boolean
        /**
         * Refers to isSecuCertUseYn, declared further down; like that field, the value is held in
         * memory only.
         */
        @JvmName("secuCertUseYnAlias") get() = isSecuCertUseYn
        @JvmName("setSecuCertUseYnAlias") set(value) { isSecuCertUseYn = value }


    @JvmStatic
    var weekDaySettingData: Int // 주간 공휴일 설정 데이터
        get() = findIntProperty("weekDaySettingData", 0)
        set(data){ addIntProperty("weekDaySettingData", data) }

    @JvmStatic
    var holidayDate: String // 정 공휴일 설정 데이터
        get() = findProperty("holidayDate", "")
        set(data){ addProperty("holidayDate", data) }

    @JvmStatic
    var holidayResultData: String
        get() = findProperty("holidayResultData", "")
        set(data){ addProperty("holidayResultData", data) }

    @JvmStatic
    var psnEmailCertUseYN: Boolean // 개인메일 설정 데이터
        get() = findBooleanProperty("psnEmailCertUseYN", false)
        set(data){ addBooleanProperty("psnEmailCertUseYN", data) }

    @JvmStatic
    var userAuthYN: Boolean  // Biometric 사용 여부
        get() =  findBooleanProperty("userAuthYN", false)
        set(flag) { addBooleanProperty("userAuthYN", flag) }

    @JvmStatic
    var logfilePrefixName: String
        get() = findProperty("logfilePrefixName", "")
        set(name) { addProperty("logfilePrefixName", name) }

    @JvmStatic
    var logWriteMode: Boolean
        get() = findBooleanProperty("logWriteMode", false)
        set(flag) { addBooleanProperty("logWriteMode", flag) }

    @JvmStatic
    var logPathIndex: Int
        get() = findIntProperty("logPathIndex", 0)
        set(index) { addIntProperty("logPathIndex", index) }

    @JvmStatic
    var logWriteKind: Int
        get() = findIntProperty("logWriteKind", 0)
        set(kind) { addIntProperty("logWriteKind", kind) }

    @JvmStatic
    var moduleKind: Int
        get() = findIntProperty("moduleKind", 0)
        set(kind) { addIntProperty("moduleKind", kind) }

    /**
     * Defaults to -1, so an unset value can be told apart from a stored 0.
     */
    @JvmStatic
    var fidoSelectInit: Int
        get() = findIntProperty("fidoSelectInit", -1)
        set(`val`) { addIntProperty("fidoSelectInit", `val`) }

    @JvmStatic
    var mobileImageInfo : String
        get() = findProperty("mobileImageInfo", "")
        set(str) { addProperty("mobileImageInfo", str) }

    @JvmStatic
    var cmpId: String
        get() = findProperty("${prefix}cmpId", "")
        set(value) { addProperty("${prefix}cmpId", value) }

    @JvmStatic
    var cmpName : String
        get() = findProperty("${prefix}cmpName", "")
        set(value) { addProperty("${prefix}cmpName", value) }

    // userId 는 암호화되어 저장
    @JvmStatic
    var userId
        get() = NSTUtil.decryptText(findProperty("${prefix}userId", ""))
        /**
         * Routed through setUserId so the value is encrypted; the JVM name assignUserId avoids a
         * clash with that function's own setUserId signature.
         */
        @JvmName("assignUserId") set(value) { setUserId(value) }


    @JvmStatic
    var empId: String
        get() = findProperty("${prefix}empId", "")
        set(`val`) { addProperty("${prefix}empId", `val`) }

    @JvmStatic
    var deptId: String
        get() = findProperty("${prefix}deptId", "")
        set(value) { addProperty("${prefix}deptId", value) }

    @JvmStatic
    var deptName: String
        get() = findProperty("${prefix}deptName", "")
        set(value) { addProperty("${prefix}deptName", value) }

    @JvmStatic
    var gwLoginMethod: String
        get() = findProperty("${prefix}gwLoginMethod", "")
        set(value) {
            addProperty("${prefix}gwLoginMethod", value)
        }

    // password 암호화
    @JvmStatic
    var password
        get() = NSTUtil.decryptText(findProperty("${prefix}password", ""))
        /**
         * Same pattern as userId: encryption happens in setPassword, and the getter decrypts
         * whatever it reads under the current prefix.
         */
        @JvmName("assignPassword") set(value) { setPassword(value) }

    @JvmStatic
    var autoLoginFido: Boolean
        get() = findBooleanProperty("${prefix}autoLoginFido", false)
        set(flag) { addBooleanProperty("${prefix}autoLoginFido", flag) }

    @JvmStatic
    var doNotDisturbMode: Boolean  // 근무 시간 외 방해금지 모드
        get() = findBooleanProperty("doNotDisturbMode", false)
        set(bool) { addBooleanProperty("doNotDisturbMode", bool) }

    @JvmStatic
    var deviceStatus: String
        get() = findProperty("deviceStatus", "")
        set(value) { addProperty("deviceStatus", value) }

    // 이진 값으로 주어진 값을 저장하거나 삭제한다.
    @JvmStatic
    fun setWeekDaySettingData(dayCode: Int, set: Boolean) {
        // Reads the whole mask, changes only the dayCode bits and writes it back, so other days
        // keep their state; for example, mask 0b0010 with dayCode 0b0100 and set true stores
        // 0b0110.
        val bit = weekDaySettingData
        // With set false, the dayCode bits are cleared whether or not they are currently set:
        // 0b0110 and 0b0010.inv() = 0b0100, and 0b0100 and 0b0010.inv() = 0b0100.
        weekDaySettingData = if (set) bit or dayCode else bit and dayCode.inv()
    }

    /**
     * Looks up a saved account: the domain key holds a string set of user ids filled by
     * saveLoginInfo, and each id's settings sit under "domain.id." keys.
     */
    fun findLoginInfo(domain: String, id: String): LoginInfo? {
        // An empty domain or id returns null without touching prefix.
        if (domain.isEmpty() || id.isEmpty()) {
            writeLog(31, "LoginInfo = null")
            return null
        }
        // 기 저장정보 여부 확인
        val loginSet = findPropertyStringSet(domain)
        return if (loginSet.contains(id)) {
            // Switching prefix makes every prefixed getter in the constructor call below read this
            // account's keys; getters without a prefix are unaffected.
            prefix = "$domain.$id."
            val loginInfo = LoginInfo(
                gwMobilePushDomain,
                gwMobileDomain,
                userId,
                password,
                empId,
                cmpId,
                deptId,
                skinColorIndex,
                autoLogin,
                startScreenIndex,
                shortcutScreenIndex,
                gwLoginMethod,
                deptName = deptName,
                cmpName = cmpName,
                autoLoginFido
            )
            // Reset so later reads go back to the flat keys; on the not-found branch prefix was
            // never changed.
            prefix = ""
            writeLog(31, loginInfo.toString())
            loginInfo
        } else {
            writeLog(31,"저장된 사용자 정보 없음 ---------------")
            null
        }
    }

    fun updateLoginInfo(loginInfo: LoginInfo) {
        // Clearing prefix first makes every assignment below land on the current account's flat
        // keys, never on a saved per-user copy.
        prefix = ""

        gwMobilePushDomain = loginInfo.gwMobilePushDomain
        gwMobileDomain = loginInfo.gwMobileDomain
        // userId and password go through the encrypting setters, so the stored form is encrypted
        // text rather than the plain value from loginInfo.
        setUserId(loginInfo.userId)
        setPassword(loginInfo.password)
        empId = loginInfo.empId
        cmpId = loginInfo.cmpId
        deptId = loginInfo.deptId
        skinColorIndex = loginInfo.skinColorIndex
        autoLogin = loginInfo.autoLogin
        startScreenIndex = loginInfo.startScreenIndex
        shortcutScreenIndex = loginInfo.shortcutScreenIndex
        gwLoginMethod = loginInfo.gwLoginMethod
        deptName = loginInfo.deptName
        cmpName = loginInfo.cmpName
        autoLoginFido = loginInfo.autoLoginFido
    }

    // 접속서버 정보 등록
    @JvmStatic
    fun saveLoginInfo() {
        // These checks read through the current prefix, normally empty, so they test the current
        // account's flat values; without a domain and an id there is no key to file the copy
        // under.
        if (gwDomain.isEmpty() || userId.isEmpty()) {
            writeLog(31,"saveLoginInfo fail")

            return
        }

        // 신규 정보 등록 (SharedPreferences 가 돌려준 Set 은 직접 수정하지 않음)
        val loginSet = LinkedHashSet(findPropertyStringSet(gwDomain))
        // Adding an id that is already in the set changes nothing, and the per-user keys below are
        // simply overwritten.
        loginSet.add(userId)
        addPropertyStringSet(gwDomain, loginSet)

        // 최신로그인 정보 저장
        val gwMobilePushDomain = gwMobilePushDomain
        val gwMobileDomain = gwMobileDomain
        val userId = userId
        val password = password
        val empId = empId
        val cmpId = cmpId
        val deptId = deptId
        val skinColorIndex = skinColorIndex
        val autoLogin = autoLogin
        val startScreenIndex = startScreenIndex
        val shortcutScreenIndex = shortcutScreenIndex
        val gwLoginMethod = gwLoginMethod
        val deptName = deptName
        val cmpName = cmpName
        val autoLoginFido = autoLoginFido

        // lastLoginUserId has no prefix in its key, so it is written to the flat store.
        lastLoginUserId = userId
        // From here on, the assignments write under "gwDomain.userId." keys, for example
        // "example.com.u1.empId".
        prefix = "$gwDomain.$userId."

        this.gwMobilePushDomain = gwMobilePushDomain
        this.gwMobileDomain = gwMobileDomain
        // password and userId here hold the decrypted text, so the setters encrypt them again for
        // the per-user keys.
        setUserId(userId)
        setPassword(password)
        this.empId = empId
        this.cmpId = cmpId
        this.deptId = deptId
        this.skinColorIndex = skinColorIndex
        this.autoLogin = autoLogin
        this.startScreenIndex = startScreenIndex
        this.shortcutScreenIndex = shortcutScreenIndex
        this.gwLoginMethod = gwLoginMethod
        this.deptName = deptName
        this.cmpName = cmpName
        this.autoLoginFido = autoLoginFido

        // Back to flat keys, so later property access reads the current account again.
        prefix = ""
    }

    /**
     * Copies a FidoLoginInfo into the flat keys in the same way as updateLoginInfo, plus the SSL
     * settings; gwLoginMethod and autoLoginFido keep whatever they already held.
     */
    fun updateFidoLoginInfo(fidoLoginInfo: FidoLoginInfo) {
        writeLog(31, "updateFidoLoginInfo()\nfidoLoginInfo = $fidoLoginInfo")

        prefix = ""
        writeLog(31, "prefix = $prefix")

        // sslSupport and sslPort use keys without a prefix, so these writes do not depend on
        // prefix.
        sslSupport = fidoLoginInfo.sslSupport
        sslPort = fidoLoginInfo.sslPort

        gwMobilePushDomain = fidoLoginInfo.gwMobilePushDomain
        gwMobileDomain = fidoLoginInfo.gwMobileDomain
        setUserId(fidoLoginInfo.userId)
        setPassword(fidoLoginInfo.password)
        empId = fidoLoginInfo.empId
        cmpId = fidoLoginInfo.cmpId
        deptId = fidoLoginInfo.deptId
        skinColorIndex = fidoLoginInfo.skinColorIndex
        autoLogin = fidoLoginInfo.autoLogin
        startScreenIndex = fidoLoginInfo.startScreenIndex
        shortcutScreenIndex = fidoLoginInfo.shortcutScreenIndex
        deptName = fidoLoginInfo.deptName
        cmpName = fidoLoginInfo.cmpName
    }

    /**
     * Builds a FidoLoginInfo from whatever prefix is current, so a caller can set a per-user
     * prefix first to export a saved account; gwDomain, sslSupport, sslPort and the language
     * always come from flat keys.
     */
    fun toFidoLoginInfo(): FidoLoginInfo {
        writeLog(31, "toFidoLoginInfo()")
        writeLog(31, "prefix = $prefix")

        val fidoLoginInfo = FidoLoginInfo(
            gwDomain,
            sslSupport,
            sslPort,
            currLanguage.code,
            gwMobilePushDomain,
            gwMobileDomain,
            userId,
            password,
            empId,
            cmpId,
            deptId,
            skinColorIndex,
            autoLogin,
            startScreenIndex,
            shortcutScreenIndex,
            gwLoginMethod,
            deptName,
            cmpName
        )
        // Reset after reading, so any prefix the caller set ends here.
        prefix = ""

        writeLog(31, fidoLoginInfo.toString())

        return fidoLoginInfo
    }

    /**
     * Each add call opens its own editor and commits synchronously, so the value reaches disk
     * before the call returns and every property set costs one write; the Boolean result of commit
     * is not checked.
     */
    fun addProperty(key: String?, value: String) {
        val pref = createSharedPreferences()
        val editor = pref.edit()
        editor.putString(key, value)
        editor.commit()
    }

    fun addIntProperty(key: String?, `val`: Int) {
        val pref = createSharedPreferences()
        val editor = pref.edit()
        editor.putInt(key, `val`)
        editor.commit()
    }

    fun addLongProperty(key: String?, `val`: Long) {
        val pref = createSharedPreferences()
        val editor = pref.edit()
        editor.putLong(key, `val`)
        editor.commit()
    }

    /**
     * The stored set replaces any earlier set under the same key as a whole.
     */
    fun addPropertyStringSet(key: String?, valueSet: Set<String>) {
        val pref = createSharedPreferences()
        val editor = pref.edit()
        editor.putStringSet(key, valueSet)
        editor.commit()
    }

    fun addBooleanProperty(key: String?, `val`: Boolean) {
        val pref = createSharedPreferences()
        val editor = pref.edit()
        editor.putBoolean(key, `val`)
        editor.commit()
    }

    //////////////////////////////////////////////////////////////////
    fun findProperty(key: String?, defaultValue: String?): String {
        val pref = createSharedPreferences()
        // A null from getString, which occurs when the key is missing and defaultValue is null,
        // becomes "", so callers never receive null.
        return pref.getString(key, defaultValue)?.toString() ?: ""
    }

    fun findIntProperty(key: String?, defaultValue: Int): Int {
        val pref = createSharedPreferences()
        return pref.getInt(key, defaultValue)
    }

    fun findLongProperty(key: String?, defaultValue: Long): Long {
        val pref = createSharedPreferences()
        return pref.getLong(key, defaultValue)
    }

    fun findBooleanProperty(key: String?, defaultValue: Boolean): Boolean {
        val pref = createSharedPreferences()
        return pref.getBoolean(key, defaultValue)
    }

    fun findPropertyStringSet(key: String?): Set<String> {
        val pref = createSharedPreferences()
        // Yields an empty LinkedHashSet when the key is missing, so callers can test membership
        // without a null check.
        return pref.getStringSet(key, LinkedHashSet()) ?: LinkedHashSet()
    }

    /**
     * Deletes the key, so the next find call for it returns the default passed in.
     */
    fun removeProperty(key: String?) {
        val pref = createSharedPreferences()
        val edit = pref.edit()
        edit.remove(key)
        edit.commit()
    }

    fun createSharedPreferences(): SharedPreferences {
        // Fetched on every helper call rather than kept in a field; shared.context is the same
        // object as context.
        return PreferenceManager.getDefaultSharedPreferences(shared.context)
    }

    @JvmStatic
    var accessToken: String
        get() = findProperty("accessToken", "")
        set(token) { addProperty("accessToken", token) }

    @JvmStatic
    val useAccesstoken: Boolean
        get() = accessToken.isNotEmpty()

    /**
     * In-memory only, like isLogin; the secuCertUseYn alias above reads and writes this same
     * field.
     */
    @JvmStatic
    var isSecuCertUseYn = false // 보안인증서 인증서비스 지원 여부
    @JvmStatic
    var secuCertURL = ""

    @JvmStatic
    fun setPassword(password: String?) {
        // A null or empty password stores "" without encryption; otherwise the result of
        // NSTUtil.encrypt is wrapped in a String and stored under the current prefix.
        if (password.isNullOrEmpty()) addProperty("${prefix}password", "") else addProperty("${prefix}password", String(NSTUtil.encrypt(password)))
    }

    @JvmStatic
    fun setUserId(userId: String?) {
        // Same rule as setPassword: a null or empty id stores "", and any other id is encrypted
        // and written under the current prefix.
        if (userId.isNullOrEmpty()) addProperty("${prefix}userId", "") else addProperty("${prefix}userId", String(NSTUtil.encrypt(userId)))
    }
}
