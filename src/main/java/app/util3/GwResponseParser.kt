/*
 * Parses the server's JSON responses and writes the results into the caller's response object and
 * into the shared NADataStore and NAProperties singletons. Each parser catches every Exception and
 * only logs it, so a malformed response keeps whatever fields were set before the failure.
 * parseLogin picks the active department from NADataStore.departmentList, so that list must be
 * filled before login is parsed for the selection to happen. Yes-or-no flags arrive as strings and
 * become true only for an exact "Y", except where noted.
 */
package app.util3

import app.api.ResponseInfo2
import app.api.ResponsePushInfo
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DeviceStatusType
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NADepartment
import com.cyvotec.gwoneui.datastore.NAGwMenu
import com.cyvotec.gwoneui.datastore.NALanguage
import com.cyvotec.gwoneui.datastore.NAProperties
import common.util.CommonUtils
import org.json.JSONObject

object GwResponseParser {
    /**
     * Besides the departments, copies the top-level result, the message and the login-related
     * flags into resInfo.
     */
    fun parseDeptList(jsonRes: String?, resInfo: ResponseInfo2){
        try {
            val dataStore = NADataStore.shared
            // The list is cleared before parsing starts. Invalid JSON therefore leaves it empty,
            // and a failure partway through the array keeps only the departments added so far.
            dataStore.departmentList.clear()
            val jsonRoot: JSONObject = JSONObject(jsonRes)
            resInfo.resultCode = common.util.CommonUtils.getJsonStringData(jsonRoot, "result")
            resInfo.resultMsg = common.util.CommonUtils.getJsonStringData(jsonRoot, "resultMsg")
            resInfo.deviceCertYn = common.util.CommonUtils.getJsonStringData(jsonRoot, "deviceCertYN")
            resInfo.autoLoginYn = common.util.CommonUtils.getJsonStringData(jsonRoot, "autoLoginYN")
            // The comparison is case-sensitive, so a missing key or "y" gives false.
            resInfo.naonCallUseYn = "Y" == common.util.CommonUtils.getJsonStringData(jsonRoot, "naonCallUseYn")
            resInfo.kisaIssue = "Y" == common.util.CommonUtils.getJsonStringData(jsonRoot, "kisaIssue")
            // A missing or empty autoLoginYN is treated as "Y", so auto login defaults to on.
            if(resInfo.autoLoginYn.isNullOrEmpty())
            {
                resInfo.autoLoginYn = "Y"
            }

            val deptArray: org.json.JSONArray = common.util.CommonUtils.getJsonArray(jsonRoot, "dept")
            var departArrayL: Int = deptArray.length()
            if(departArrayL > 0){
                for(i in 0..departArrayL-1) {
                    val deptObject: org.json.JSONObject = deptArray.getJSONObject(i)
                    val cmpId: String = common.util.CommonUtils.getJsonStringData(deptObject, "cmpId")
                    val cmpName: String = common.util.CommonUtils.getJsonStringData(deptObject, "cmpName")
                    val deptId: String = common.util.CommonUtils.getJsonStringData(deptObject, "deptId")
                    val deptName: String = common.util.CommonUtils.getJsonStringData(deptObject, "deptName")
                    val userId: String = common.util.CommonUtils.getJsonStringData(deptObject, "userId")
                    val empId: String = common.util.CommonUtils.getJsonStringData(deptObject, "empId")
                    val empName: String = common.util.CommonUtils.getJsonStringData(deptObject, "empName")
                    val additionalValue: String = common.util.CommonUtils.getJsonStringData(deptObject, "additionValue")
                    val additionalText: String = common.util.CommonUtils.getJsonStringData(deptObject, "additionText")
                    val fidoAuthYN = common.util.CommonUtils.getJsonStringData(deptObject, "fidoAuthYN")
                    val fidoUserAuthYN = common.util.CommonUtils.getJsonStringData(deptObject, "userAuthYN")
                    val bioCertYn = common.util.CommonUtils.getJsonStringData(deptObject, "bioCertRegRequiredYN")
                    val meCertUseYn = common.util.CommonUtils.getJsonStringData(deptObject, "meCertRequiredYN")
                    val psnEmailCertUseYN = common.util.CommonUtils.getJsonStringData(deptObject, "psnEmailCertUseYN")
                    val bassDeptYn: String = common.util.CommonUtils.getJsonStringData(deptObject, "bassDeptYn")
                    val bassAfftlsYn: String = common.util.CommonUtils.getJsonStringData(deptObject, "bassAfftlsYn")


                    val dept: NADepartment = NADepartment()
                    dept.cmpId = cmpId
                    dept.cmpName = cmpName
                    dept.deptId = deptId
                    dept.deptName = deptName
                    dept.userId = userId
                    dept.empId = empId
                    dept.empName = empName
                    dept.fidoAuthYN =  "Y" == fidoAuthYN
                    dept.fidoUserAuthYN = "Y" == fidoUserAuthYN
                    dept.bioCertRegRequiredYN = "Y" == bioCertYn
                    // Unlike the other flags, this one defaults to true. An empty value or "Y"
                    // sets it, and only some other non-empty value such as "N" clears it.
                    dept.meCertRequiredYN = android.text.TextUtils.isEmpty(meCertUseYn) || "Y" == meCertUseYn
                    dept.psnEmailCertUseYN = "Y" == psnEmailCertUseYN


                    // The regex matches a literal pipe. "a|b|c" gives the domain "c", and
                    // "a|b|c|d" also gives "c". "a|b" has only two parts and gives "". For "a|b|"
                    // Kotlin keeps the trailing empty part, so the third part exists and the
                    // domain is "".
                    val strs = additionalValue.split("[|]".toRegex()).toTypedArray()
                    if (strs.size < 3) {
                        dept.additionlDomain = ""
                    } else {
                        dept.additionlDomain = strs[2]
                    }
                    dept.additionValue = additionalValue
                    dept.additionText = additionalText
                    dept.bassDeptYn = bassDeptYn
                    dept.bassAfftlsYn = bassAfftlsYn
                    
                    NADataStore.shared.addDepartment(dept)

                }
            }
        } catch (e: Exception) {
            FileLogger.writeLog(31, e.toString())
        }
    }
    /**
     * Returns true only when the body parses as a JSON array and gwMenuList has been replaced. A
     * body of "[]" counts, and sets an empty list.
     */
    fun parseGwMenu(jsonRes: String): Boolean{
        FileLogger.writeLog(31, "parserGwMenu()")
        // An empty body returns false before any parsing, leaving the existing menu list
        // untouched.
        if(jsonRes.length == 0 ){
            return false
        }
        try{
            // Menus collect in a local list and replace gwMenuList only after the whole array
            // parses. Any failure returns false and keeps the previous menus.
            var listMenu: MutableList<NAGwMenu> = mutableListOf()
            val jsonArray: org.json.JSONArray = org.json.JSONArray(jsonRes)
            var jsonArrayL: Int = jsonArray.length()

            if(jsonArrayL > 0){
                for( i in 0..jsonArrayL -1) {
                    val menuObject: NAGwMenu = NAGwMenu()

                    val jsonObj: org.json.JSONObject = jsonArray.getJSONObject(i)
                    menuObject.parseJson(jsonObj)

                    try{
                        val url: java.net.URL = java.net.URL(menuObject.menuUrl)
                    }catch (e: Exception){
                        FileLogger.writeLog(31, e.toString())
                        menuObject.menuUrl = ConstDefine.mobileDomain+menuObject.menuUrl
                    }

                    listMenu.add(  menuObject )

                }
            }
            val datastore: NADataStore = NADataStore.shared
            datastore.gwMenuList = listMenu
            return true


        }catch (e: Exception){
            FileLogger.writeLog(31, e.toString())
            return false
        }

    }

    fun parseLanguages(jsonRes: String?, resInfo: ResponseInfo2, languageList : MutableList<NALanguage>  ){
        
        try{
            val jsonRoot: org.json.JSONObject = org.json.JSONObject(jsonRes)
            resInfo.resultCode = common.util.CommonUtils.getJsonStringData(jsonRoot, "result")
            resInfo.resultMsg = common.util.CommonUtils.getJsonStringData(jsonRoot, "resultMsg")

            // Entries are appended to the caller's list without clearing it first, so two calls
            // with the same list duplicate the languages.
            val langArray: org.json.JSONArray = common.util.CommonUtils.getJsonArray(jsonRoot, "lang")
            val langArrayL: Int = langArray.length()

            if(langArrayL > 0){
                for (i in 0..langArrayL-1){
                    var langObj: org.json.JSONObject = langArray.getJSONObject(i)
                    val langName: String = common.util.CommonUtils.getJsonStringData(langObj, "name")
                    val languageCode: String = common.util.CommonUtils.getJsonStringData(langObj, "code")

                    var language: NALanguage = NALanguage()
                    language .name = langName
                    language .code = languageCode
                    languageList?.add(language)
                }
            }
            val properties: NAProperties = NAProperties.shared
            // The raw "lang" array is saved as JSON text after the loop, so it is stored only if
            // every entry parsed.
            properties.languageListInfo = langArray.toString()


        }catch (e: Exception){
            FileLogger.writeLog(31, e.toString())
        }

    }

    /**
     * Only resultCode and resultMsg go into resInfo. Everything else is written to NAProperties
     * and NADataStore.certifyToken, and the method then chooses the active department.
     */
    fun parseLogin(jsonRes: String?, resInfo: ResponseInfo2){
        
        
        try{
            val jsonRoot: org.json.JSONObject = org.json.JSONObject(jsonRes)
            resInfo.resultCode = common.util.CommonUtils.getJsonStringData(jsonRoot, "result")
            resInfo.resultMsg = common.util.CommonUtils.getJsonStringData(jsonRoot, "resultMsg")
            val data: org.json.JSONObject? = common.util.CommonUtils.getJsonObject(jsonRoot, "data")
            val mobileDomain = common.util.CommonUtils.getJsonStringData(data, "mobileDomain")
            val mobileMailDomain = common.util.CommonUtils.getJsonStringData(data, "mobileMailDomain")
            val empId = common.util.CommonUtils.getJsonStringData(data, "empId")
            val empName = common.util.CommonUtils.getJsonStringData(data, "empName")
            val msgUseYn = common.util.CommonUtils.getJsonStringData(data, "msgUseYN")

            // 7 remains the value whenever gwVer is missing or cannot be parsed.
            var gwVer: Float = 7f
            try {
                var temp: String? = common.util.CommonUtils.getJsonStringData(data, "gwVer");
                if (temp == null) {
                    temp = null;
                }else {
                    // Trailing empty parts are dropped first, then the version is cut to
                    // major.minor. "8.2.1" becomes "8.2" and so 8.2f, while "8.2" is used
                    // unchanged. "8", like a null value, leaves temp null, so the !! below throws,
                    // the catch logs it, and gwVer stays 7.
                    var arSt = temp!!.split("[.]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (arSt.size > 2) {
                        temp = "${arSt[0]}.${arSt[1]}"
                    } else if (arSt.size == 2) {
                        // no change
                    } else {
                        // no support
                        temp = null;
                    }
                }
                gwVer = temp!!.toFloat()
            } catch (e: Exception) {
                FileLogger.writeLog(31, e.toString());
            }

            val pushMode = common.util.CommonUtils.getJsonStringData(data, "pushMode")
            val gwUrl: org.json.JSONObject? = common.util.CommonUtils.getJsonObject(data, "gwUrl")
            val home = common.util.CommonUtils.getJsonStringData(gwUrl, "home")
            val post = common.util.CommonUtils.getJsonStringData(gwUrl, "post")
            val share = common.util.CommonUtils.getJsonStringData(gwUrl, "share")
            val incommingcall = common.util.CommonUtils.getJsonObject(data, "incommingCall")
            val incommingCallListVersion = common.util.CommonUtils.getJsonStringData(incommingcall, "incommingCallListVersion")
            val incommingCallDisplayYN = common.util.CommonUtils.getJsonStringData(incommingcall, "incommingCallDisplayYN")
            val secuCert = common.util.CommonUtils.getJsonObject(data, "secuCert")
            val secuCertUseYN = common.util.CommonUtils.getJsonStringData(secuCert, "isSecuCertUseYn")
            val secuCertUrl = common.util.CommonUtils.getJsonStringData(secuCert, "secuCertURL")
            val certifyToken = common.util.CommonUtils.getJsonStringData(data, "certifyToken")
            // Only "****" or an empty string reaches the log, never the token itself.
            FileLogger.writeLog(31, "certifyToken = ${if (certifyToken.isNullOrEmpty()) "" else "****"}")

            NAProperties.shared.gwHomeUrl = home
            NAProperties.shared.shortcutMainUrl = post
            NAProperties.shared.shareUrl = share
            // This empId from the login data is overwritten below by the chosen department's empId
            // whenever the department list is not empty.
            NAProperties.shared.empId = empId
            NAProperties.shared.gwMobileDomain = mobileDomain
            // The value is saved through Float.toString, so "8.2.1" is stored as "8.2" and the
            // fallback as "7.0".
            NAProperties.shared.gwVer = gwVer.toString()
            NAProperties.shared.msgUseYN =  "Y" == msgUseYn
            
            NADataStore.certifyToken = certifyToken

            FileLogger.writeLog(31, "shareUrl = ${share}");

            val dataStore:NADataStore = NADataStore.shared
            val  deptList: MutableList<NADepartment> = NADataStore.departmentList
            var isExistDeptId = false
            // The saved deptId is tried first. The first department with an equal deptId wins, and
            // the loop stops there.
            val deptId = NAProperties.shared.deptId


            val deptListL: Int = deptList.size
            if(deptListL > 0){
                if( deptListL > 0){
                    for(i in 0..deptListL-1){
                        val dept: NADepartment = deptList[i]
                        if(dept.deptId == deptId){
                            isExistDeptId = true

                            NAProperties.shared.deptId = dept.deptId
                            NAProperties.shared.cmpId = dept.cmpId
                            NAProperties.shared.deptName = dept.deptName
                            NAProperties.shared.empId = dept.empId

                            break
                        }
                    }
                }
            }
            // If the saved deptId matches nothing, the first department is used. An empty list
            // leaves deptId, cmpId and deptName as they were.
            if(isExistDeptId == false && deptList.size > 0 ){
                val dept: NADepartment = deptList[0]

                NAProperties.shared.deptId = dept.deptId
                NAProperties.shared.cmpId = dept.cmpId
                NAProperties.shared.deptName = dept.deptName
                NAProperties.shared.empId = dept.empId
            }

        }catch (e: Exception){
            FileLogger.writeLog(31, e.toString())
        }
        FileLogger.writeLog(31, "parserLogin end....");
    }

    fun parseDeviceInfo(jsonRes: String?, info: ResponsePushInfo){
        try {
            val jsonRoot: org.json.JSONObject = org.json.JSONObject(jsonRes)

            info.resultCode = common.util.CommonUtils.getJsonStringData(jsonRoot, "resultCode")
            info.resultMsg = common.util.CommonUtils.getJsonStringData(jsonRoot, "resultMsg")
            info.serverErrMsg = common.util.CommonUtils.getJsonStringData(jsonRoot, "serverErrMsg")
            info.noticeKind = common.util.CommonUtils.getJsonIntData(jsonRoot, "noticeKind")
            info.gwVer = common.util.CommonUtils.getJsonStringData(jsonRoot, "gwVer")
            info.mPushVer = common.util.CommonUtils.getJsonStringData(jsonRoot, "mPushVer")
            info.deviceStatus = common.util.CommonUtils.getJsonStringData(jsonRoot, "deviceStatus")
            info.moduleKind = common.util.CommonUtils.getJsonIntData(jsonRoot, "moduleKind")

            // A missing or empty deviceStatus defaults to the value of DeviceStatusType.stop.
            if( info.deviceStatus.isNullOrEmpty())
            {
                info.deviceStatus = DeviceStatusType.stop.value
            }
        }catch (e: Exception){
            FileLogger.writeLog(31, e.toString())
            // Any parse failure blanks resultCode, even one already read from this response.
            // Fields read before the failure keep their values.
            info.resultCode =  ""
        }

    }

    fun parseSecuCertConfig(jsonData: String?, resInfo: ResponseInfo2){
        FileLogger.writeLog(31, "parserSecucertConfig()")
        // result turns true only inside the "00" branch, so it stays false when parsing throws.
        var result = false
        try{
            val jsonRoot = JSONObject(jsonData)
            // This response carries its code under "resultCode", while the department, language
            // and login parsers read "result".
            resInfo.resultCode = CommonUtils.getJsonStringData(jsonRoot, "resultCode")
            resInfo.resultMsg = CommonUtils.getJsonStringData(jsonRoot, "resultMsg")

            var isGwIpBlocking: Boolean = false
            var isSecuCertUseYn: Boolean = false
            var strSecuCertURL: String = ""
            isGwIpBlocking = "Y" == CommonUtils.getJsonStringData(jsonRoot, "isGwIpBlocking")
            isSecuCertUseYn = "Y" == CommonUtils.getJsonStringData(jsonRoot, "isSecuCertUseYn")
            strSecuCertURL = CommonUtils.getJsonStringData(jsonRoot, "secuCertURL")

            // The settings are applied only when resultCode is exactly "00".
            if( "00" == resInfo.resultCode)
            {
                result = true
                val prop: NAProperties = NAProperties.shared
                prop.gwIpBlocking = isGwIpBlocking
                prop.secuCertUseYn = isSecuCertUseYn
                prop.secuCertURL = strSecuCertURL
            }
            FileLogger.writeLog(31, "resInfo = ${resInfo}")

        }catch (e: Exception){
            FileLogger.writeLog(31, e.toString())
        }
        // Any other code, or an exception, resets all three settings. A reply with resultCode "01"
        // and isSecuCertUseYn "Y" still leaves secuCertUseYn false.
        if( false == result)
        {
            val prop: NAProperties = NAProperties.shared
            prop.gwIpBlocking = false
            prop.secuCertUseYn = false
            prop.secuCertURL = ""
        }
    }
}
