/*
 * Runs register, authenticate and deregister exchanges with a gateway server, usually through the
 * instance from getInstance. A public entry method stores the caller's AuthenticatorInfo and
 * result listener, then starts NAAppPassActivity with an action. The internal methods send
 * numbered HTTP requests. Each reply comes back through onHttpRequestSuccess or
 * onHttpRequestError, which branch on that number to send the next request, post a message to
 * handler, or call the listener. Server policy is checked against the locally available
 * authenticator codes, the reject list and the trusted facet list. Stored key data is read,
 * written and deleted through saveMethod, which the version setter swaps.
 */
package com.cyvotec.naonpasslib.fido

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Handler
import com.cyvotec.naonpasslib.NAAppPassActivity
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.datastore.DomainSaveMethod
import com.cyvotec.naonpasslib.fido.datastore.EmpSaveMethod
import com.cyvotec.naonpasslib.fido.datastore.FIDO_ACTION
import com.cyvotec.naonpasslib.fido.datastore.FIDO_VERSION
import com.cyvotec.naonpasslib.fido.datastore.FidoError
import com.cyvotec.naonpasslib.fido.datastore.NAAppPassLibProperty
import com.cyvotec.naonpasslib.fido.datastore.SaveMethod
import com.cyvotec.naonpasslib.fido.gson.response.BaseResponse
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator
import com.cyvotec.naonpasslib.fido.gson.response.ResponseAuthResp
import com.cyvotec.naonpasslib.fido.gson.response.ResponseFacetIDs
import com.cyvotec.naonpasslib.fido.gson.response.ResponseRegAndAuth
import com.cyvotec.naonpasslib.fido.http.HttpConnectionListener
import com.cyvotec.naonpasslib.fido.http.NAFidoHttpOpenAPIManager
import com.cyvotec.naonpasslib.fido.http.RequestCreator
import com.cyvotec.naonpasslib.fido.http.ResponseInfo
import java.net.URL

/**
 * Gives appCode its starting value; the appCode setter writes back here, so the two stay equal
 * after any assignment through this class.
 */
var _globalAppCode: String = "GWMOBL"
/**
 * Gives log its starting value; the log setter writes back here in the same way.
 */
var _globalLog: Boolean =  false


/**
 * The lint warning is suppressed because the instance keeps a Context; getInstance passes the
 * application context, which lives as long as the process.
 */
@SuppressLint("StaticFieldLeak")
class NAAppPassManager(val context: Context) : HttpConnectionListener {

    /**
     * Receives the numbered messages 1, 8 and 17 posted from the HTTP callbacks; being lateinit,
     * it must be assigned before any reply arrives, or posting throws
     * UninitializedPropertyAccessException.
     */
    lateinit var handler: Handler
    /**
     * Result callback for register, authentication and deregister; success always gets OX0000's
     * code text, while fail gets OX9999's code text with any fidoError carried in responseInfo.
     */
    interface NAAppPassResult{
        fun success(code:String, responseInfo: ResponseInfo)
        fun fail(code:String, responseInfo: ResponseInfo)
    }

    /**
     * Result callback for getRegisteredAuthenticators; success gets only the authenticators kept
     * after reconciling with the server, plus the server's AAID list.
     */
    interface NAAppPassAuthenticatorResult{
        fun success(code:String, authenticatorList: List<RespAuthenticator>, fidoAAIDs : List<String>)
        fun fail(code:String, responseInfo: ResponseInfo)
    }

    private val certificate = FidoCertificate

    /**
     * Set by the public register, authentication, authenticationForPC and deRegister methods;
     * reading it before one of them has run throws.
     */
    lateinit var listener : NAAppPassResult
    /**
     * Last response seen by either HTTP callback; codes such as OX1100 are written into it before
     * message 17 is posted.
     */
    lateinit var mResponseInfo: ResponseInfo
    /**
     * The one AuthenticatorInfo that every flow reads and mutates; it is the caller's own object,
     * so changes to gwDomain, request, aaID, appID and token are visible to the caller.
     */
    lateinit var authenticatorInfo: AuthenticatorInfo

    /**
     * Rebuilt by getAvailableLocalAuthenticators, then narrowed in place by
     * hasAllowedAuthenticators to the codes the server also accepts.
     */
    var allowedAuthenticators = java.util.ArrayList<String>()
    var isSsl = false
    /**
     * userID and empID hold the values from the last getRegisteredAuthenticators call until its
     * reply is reconciled.
     */
    private var userID = ""
    private var empID = ""
    /**
     * Gateway host without scheme or port; it builds request URLs, overwrites loginInfo.gwDomain
     * and names the storage domain passed to saveMethod.
     */
    var comanyURL =""
    var port = ""
    var log : Boolean = _globalLog
    set(value) {
        field = value
        _globalLog = value
    }

    var appCode : String = _globalAppCode
    set(value) {
        field = value
        _globalAppCode = value
    }


    /**
     * The setter maps input to one of ko, jp, en, cn or vi: "zh" stores "cn", "kr" stores "ko",
     * and an unknown "fr" falls back to "ko"; the initial "ko" does not go through the setter.
     */
    var lang : String = "ko"
    set(value) {
        field = when(value){
            "ja", "jp" -> {"jp"}
            "en" -> {"en"}
            "zh", "cn" -> {"cn"}
            "vi" -> {"vi"}
            "ko","kr" -> {"ko"}
            else -> {"ko"}
        }
    }

    /**
     * Storage strategy for key data; it stays EmpSaveMethod until version is assigned.
     */
    var saveMethod : SaveMethod = EmpSaveMethod()

    /**
     * Each assignment builds a new saveMethod before storing the field: DOMAIN selects
     * DomainSaveMethod, while EMPID or any other value selects EmpSaveMethod, even when the value
     * is unchanged.
     */
    var version: FIDO_VERSION = FIDO_VERSION.EMPID
        set(value) {
            saveMethod =
            when(value){
                FIDO_VERSION.EMPID -> {EmpSaveMethod()}
                FIDO_VERSION.DOMAIN -> { DomainSaveMethod() }
                else -> {EmpSaveMethod()}
            }
            NAFidoLog.logT("SET version = $value $saveMethod")
            field = value
        }

    companion object{
        private var INSTANCE : NAAppPassManager? = null

        /**
         * Double-checked locking: the outer null test skips the lock once the instance exists, and
         * the inner test stops two threads that both saw null from each creating one; the
         * application context is stored instead of the one passed in.
         */
        fun getInstance(context: Context) : NAAppPassManager{
            if (INSTANCE == null)
                synchronized(NAAppPassManager::class.java){
                    if (INSTANCE == null){
                        INSTANCE = NAAppPassManager(context.applicationContext)
                    }
                }
            return INSTANCE!!

        }
    }

    internal fun initailize(){

    }

    /**
     * Clearing INSTANCE makes the next getInstance build a new manager; this object's own fields
     * are not reset.
     */
    internal fun destroy(){
        INSTANCE = null
    }

    /**
     * Returns 0 below Android M or without fingerprint hardware, 1 when hardware exists but no
     * fingerprint is enrolled, and 2 when at least one is enrolled.
     */
    fun isFingerprintAvaliable() : Int{

        var ret = 0

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {

            // The safe cast gives null instead of throwing when the service is absent or of
            // another type, and that leaves ret at 0.
            val mFpm: FingerprintManager? = context.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
            //fingerprint check
            if (mFpm != null && mFpm.isHardwareDetected()) {
                ret = 1     //Supported

                if (mFpm.hasEnrolledFingerprints()) {
                    ret = 2 //Ready
                }
            }


        }



       return ret
    }

    /**
     * Clears the list before rebuilding it, so repeated calls start from the same state; a
     * fingerprint status of 0 leaves two codes, and any other status leaves three.
     */
    internal fun getAvailableLocalAuthenticators(){

        allowedAuthenticators.clear()

        val isFingerAvaliable = isFingerprintAvaliable()


        if (isFingerAvaliable!= 0) allowedAuthenticators.add("0000#0002")
        allowedAuthenticators.add("0000#0004")
        allowedAuthenticators.add("0000#0008")

    }

    fun isFidoAvaliable() : Boolean{

        // Gated only on API level 23 (M) or newer, not on fingerprint state.
        return Build.VERSION.SDK_INT>= Build.VERSION_CODES.M
    }

    // The same check read as a property, as most callers do.
    val isFidoAvaliable: Boolean
        /**
         * JvmName is needed because the property's JVM getter would otherwise be
         * isFidoAvaliable(), the same signature as the function above.
         */
        @JvmName("isFidoAvaliableValue") get() = isFidoAvaliable()

    /**
     * Needs authenticatorInfo to be set; the result is whatever saveSEEDData reports.
     */
    internal fun saveLocalData() : Boolean {

        return saveMethod.saveSEEDData(context, comanyURL, authenticatorInfo)
    }


    /**
     * The default argument is read from authenticatorInfo at call time, so that field must already
     * be set; the chosen aaID and the current comanyURL are written into it before saveMethod
     * fills it.
     */
    internal fun loadLocalData(aaID: String = authenticatorInfo.aaID) : Boolean {
        authenticatorInfo.aaID = aaID
        authenticatorInfo.loginInfo.gwDomain = comanyURL
        val res = saveMethod.loadSEEDData(context, comanyURL, "", authenticatorInfo)

        return res
    }



    /**
     * Builds one RespAuthenticator per given AAID, each from a fresh AuthenticatorInfo loaded
     * under that ID. The load result is not checked, so an entry is added even when nothing was
     * stored. Any null or empty argument returns an empty list.
     */
    fun getLocalDataAll(userID : String?, empID : String?,  trustedFacetIDs : List<String>?) : MutableList<RespAuthenticator>   {

        NAFidoLog.logT("FidoCertificate getLocalDataAll()")

        val ret = mutableListOf<RespAuthenticator>()


        if (userID == null || userID.isEmpty()) return ret
        if (empID == null || empID.isEmpty()) return ret
        if (trustedFacetIDs == null || trustedFacetIDs.isEmpty()) return ret


        trustedFacetIDs.forEach {
            val info = AuthenticatorInfo()
            info.userID = userID
            info.empId = empID
            info.aaID = it
            info.loginInfo.gwDomain = comanyURL

            saveMethod.loadSEEDData(context, comanyURL, "", info)
            ret.add(RespAuthenticator(info.keyID, info.aaID))
        }


        NAFidoLog.log(">>> $ret")

        return ret
    }

    /**
     * For each aaID, removes the stored data, then the certificate under saveMethod.getUserAAIDKey
     * for that info; a null or empty argument does nothing.
     */
    fun deleteLocalData(userID : String?, empID : String?,  remove : List<String>?){

        NAFidoLog.logT("FidoCertificate deleteLocalData()")
        NAFidoLog.log("remove = $remove")

        if (userID == null || userID.isEmpty()) return
        if (empID == null || empID.isEmpty()) return
        if (remove == null || remove.isEmpty()) return


        remove.forEach {
            val info = AuthenticatorInfo()
            info.userID = userID
            info.empId = empID
            info.aaID = it
            info.loginInfo.gwDomain = comanyURL

            saveMethod.deleteSEEDData(context, comanyURL, info)
            deleteCertificate(saveMethod.getUserAAIDKey(info))

        }
    }

    /**
     * A null list means nothing is accepted. Otherwise the local list is rebuilt and intersected
     * in place: local [0000#0002, 0000#0004, 0000#0008] with accepted [0000#0004] leaves
     * [0000#0004] and returns true, while no overlap returns false. retainAll also runs inside the
     * log message, and running it again does not change the result.
     */
    private fun hasAllowedAuthenticators (acceptedAaidList : List<String>?) : Boolean {
        NAFidoLog.logT("hasAllowedAuthenticators()")
        NAFidoLog.log(">>> acceptedAaidList : $acceptedAaidList")


        if (acceptedAaidList == null) return false

        getAvailableLocalAuthenticators()

        NAFidoLog.log(">>> allowedAuthenticators $allowedAuthenticators")
        NAFidoLog.log(">>> allowedAuthenticators.retainAll(acceptedAaidList) ${allowedAuthenticators.retainAll(acceptedAaidList)}")
        NAFidoLog.log(">>> 최종 allowedAuthenticators $allowedAuthenticators")

        allowedAuthenticators.retainAll(acceptedAaidList)
        return allowedAuthenticators.size>0
    }

    /**
     * Passes (true) when the list is null or does not hold authenticatorInfo.userID; a listed user
     * fails.
     */
    private fun checkRejectUserID(rejectUserIds : List<String>?) : Boolean {
        NAFidoLog.logT("NAAppPassManager checkRejectUserID()")
        NAFidoLog.logT("checkRejectUserID getRejectUserIds = $rejectUserIds")

        if (rejectUserIds != null && rejectUserIds.contains(authenticatorInfo.userID)) return false

        return true
    }

    /**
     * Returns authenticatorInfo.appID with its host text swapped for comanyURL when they differ:
     * host gw-a with comanyURL gw-b turns every gw-a in the string into gw-b. An empty comanyURL
     * keeps appID, and an appID that does not parse as a URL is returned unchanged from the catch.
     */
    private fun checkAppID() : String{
        NAFidoLog.log("checkAppID()")

        var appID = authenticatorInfo.appID
        val company = comanyURL

        NAFidoLog.log("appID = $appID")
        NAFidoLog.log("company = $company")

        try {
            val appIDURL = URL(appID)

            NAFidoLog.log("appIDURL = ${appIDURL.host}")

            if (company.isNotEmpty() && appIDURL.host != company){
                appID = appID.replace(appIDURL.host, company, false)
                NAFidoLog.log("변경 appID = $appID")
            }
        } catch (e: Exception) {
            NAFidoLog.log(e.toString())

            return authenticatorInfo.appID
        }

        return appID
    }


    /**
     * Both checks must pass, and the && skips the reject list when no authenticator is allowed;
     * calling this also narrows allowedAuthenticators.
     */
    private fun checkPolicy(responseRegAndAuth : ResponseRegAndAuth) : Boolean {

        val acceptedAaidList = responseRegAndAuth.acceptedAaids

        var ret = false

        //허용되는 AAID를 가져옵니다.
        ret = hasAllowedAuthenticators(acceptedAaidList)

        //거부되는 아이디를 확인합니다.
        ret = ret && checkRejectUserID(responseRegAndAuth.rejectUserIds)

        return ret
    }

    /**
     * Loads local entries for the server's AAIDs, returns those the server list contains (compared
     * with equals), and deletes the rest locally along with their certificates. Example: with
     * local A and B and a server list holding only A, A is returned and B's data is removed.
     */
    private fun checkLocalAuthenticators(userID : String?, empID : String?,  responseInfo: ResponseInfo) : List<RespAuthenticator> {
        NAFidoLog.log("checkLocalAuthenticators()")

        val serverAuthenticators = responseInfo.authenticators
        val localAuthenticatorIDKeyList : MutableList<RespAuthenticator> = mutableListOf()
        val deleteAAIDList : ArrayList<String> = arrayListOf()

        val localAuthenticators = getLocalDataAll(userID, empID, responseInfo.fidoAAIDs)

        NAFidoLog.log("서버 Authenticator = $serverAuthenticators")
        NAFidoLog.log("로컬 Authenticator = $localAuthenticators")

        localAuthenticators.forEach {
            if (serverAuthenticators.contains(it)){
                localAuthenticatorIDKeyList.add(it)
            }
            else{
                deleteAAIDList.add(it.aaID)
            }
        }

        deleteLocalData(userID, empID, deleteAAIDList)


        return localAuthenticatorIDKeyList
    }


    internal fun createCertificate( aaID: String) : Boolean{

        return certificate.create(context, aaID)
    }


    internal fun deleteCertificate( aaID: String) : Boolean{

        return certificate.delete( aaID)
    }

    // 서버 명령 전송

    private fun createUrl(path : String) : String {
        // An empty port drops the colon part, leaving scheme, host and path; port 8443 adds :8443
        // right after the host.
        val preciseServerPort = if (port.isEmpty()) "" else ":$port"
        val url = (if (isSsl) "https://"+comanyURL else "http://"+comanyURL) + preciseServerPort + path

        return url
    }

    /**
     * Sends with command 5, so the reply takes the authentication facet-list branch; the URL is
     * the possibly rewritten appID, not a createUrl path.
     */
    internal fun reqFacetIDLists(){
        NAFidoLog.logT("NAAppPassManager reqFacetIDLists()")

        val manager = NAFidoHttpOpenAPIManager()
        val appID = checkAppID()
        val data = RequestCreator.createFacetIDListData(authenticatorInfo)
        manager.requtestFacetIDLists(
                5,
                appID,
                data,
                this@NAAppPassManager)
    }

    /**
     * Stores the listener, starts the activity with the register action, and only then sets
     * authenticatorInfo. This works because startActivity returns before the activity is created
     * on the main thread. gwDomain on the caller's info is overwritten with comanyURL.
     */
    fun register(activity: Activity, info: AuthenticatorInfo, listener : NAAppPassResult){

        NAFidoLog.logT("NAAppPassManager register(...)")

        this.listener = listener

        val i = Intent(activity, NAAppPassActivity::class.java)
        i.action = FIDO_ACTION.register.action
        activity.startActivity(i)

        this@NAAppPassManager.authenticatorInfo = info
        this@NAAppPassManager.authenticatorInfo.loginInfo.gwDomain = this@NAAppPassManager.comanyURL
        this@NAAppPassManager.authenticatorInfo.request = FIDO_ACTION.register.action
    }

    /**
     * First registration step, command 0; its success branch updates appID, token and loginIdType,
     * checks policy, then requests the facet list with command 1.
     */
    internal fun register(){
        NAFidoLog.logT("NAAppPassManager register()")

        val url = createUrl("/ekp/service/openapi/IF_HAPP_FIDO_001_reqRegister")
        val data = RequestCreator.createRegData(authenticatorInfo)

        NAFidoHttpOpenAPIManager().requtestReg(
                0,
                url,
                data,
                this
        )
    }

    /**
     * Sends the registration result for aaID with command 2; the callback branch calls the
     * listener that travels with this request, so a null listener gets no success call.
     */
    internal fun registerResponse(aaID : String, listener : NAAppPassResult? = null){
        NAFidoLog.logT("NAAppPassManager registerResponse(...)")

        authenticatorInfo.aaID = aaID

        val manager = NAFidoHttpOpenAPIManager()
        val url = createUrl("/ekp/service/openapi/IF_HAPP_FIDO_002_reqRegisterResponse")
        val data = RequestCreator.createRegResponseData(authenticatorInfo , getUserAAIDKey())

        manager.requtestRegResponse(
                2,
                url,
                data,
                this@NAAppPassManager,
                listener
        )
    }

    /**
     * Same order as the public register: listener, then activity start, then authenticatorInfo
     * with the authentication action.
     */
    fun authentication(activity: Activity, info: AuthenticatorInfo, listener : NAAppPassResult){

        NAFidoLog.logT("NAAppPassManager authentication(...)")

        this.listener = listener

        val i = Intent(activity, NAAppPassActivity::class.java)
        i.action = FIDO_ACTION.authentication.action
        activity.startActivity(i)

        this@NAAppPassManager.authenticatorInfo = info
        this@NAAppPassManager.authenticatorInfo.loginInfo.gwDomain = this@NAAppPassManager.comanyURL
        this@NAAppPassManager.authenticatorInfo.request = FIDO_ACTION.authentication.action

    }

    /**
     * Unlike the other entry points, sets authenticatorInfo and loads stored data before starting
     * the activity; the PC action makes the facet-list branch always post message 1 rather than
     * choosing by aaID.
     */
    fun authenticationForPC(activity: Activity, info: AuthenticatorInfo, listener : NAAppPassResult){

        NAFidoLog.logT("NAAppPassManager fromPC()")

        this@NAAppPassManager.authenticatorInfo = info
        this@NAAppPassManager.authenticatorInfo.loginInfo.gwDomain = this@NAAppPassManager.comanyURL
        this@NAAppPassManager.authenticatorInfo.request = FIDO_ACTION.authenticationForPC.action
        this@NAAppPassManager.listener = listener

        loadLocalData()

        val i = Intent(activity, NAAppPassActivity::class.java)
        i.action = FIDO_ACTION.authenticationForPC.action
        activity.startActivity(i)

    }

    /**
     * Loads stored data first and only logs the result, then sends command 4, whose success branch
     * updates appID and token, checks policy and requests the facet list with command 5.
     */
    internal fun authentication(){
        NAFidoLog.logT("NAAppPassManager authentication()")

        val r = loadLocalData()

        NAFidoLog.log(">>> 로컬 데이터 load = $r")

        val url = createUrl("/ekp/service/openapi/IF_HAPP_FIDO_004_reqAuthentication")
        val data = RequestCreator.createAuthData(authenticatorInfo)
        NAFidoHttpOpenAPIManager().requtestAuth(
                4,
                url,
                data,
                this
        )
    }

    /**
     * Command 6; its success branch stores the returned token in authenticatorInfo before calling
     * the listener.
     */
    internal fun authenticationResponse(aaID : String, listener : NAAppPassResult? = null){
        NAFidoLog.logT("NAAppPassManager authenticationResponse(...)")


        authenticatorInfo.aaID = aaID


        val manager = NAFidoHttpOpenAPIManager()
        val url = createUrl("/ekp/service/openapi/IF_HAPP_FIDO_005_reqAuthenticationResponse")
        val userAAIDKey = getUserAAIDKey()
        val data = RequestCreator.createAuthResponseData(authenticatorInfo, userAAIDKey)

        manager.requtestAuthResponse(
                6,
                url,
                data,
                this@NAAppPassManager,
                listener
        )
    }

    fun deRegister(activity: Activity, info: AuthenticatorInfo, listener : NAAppPassResult){

        NAFidoLog.logT("NAAppPassManager deRegister(...)")

        this.listener = listener

        val i = Intent(activity, NAAppPassActivity::class.java)
        i.action = FIDO_ACTION.deregister.action
        activity.startActivity(i)

        this@NAAppPassManager.authenticatorInfo = info
        this@NAAppPassManager.authenticatorInfo.loginInfo.gwDomain = this@NAAppPassManager.comanyURL
        this@NAAppPassManager.authenticatorInfo.request = FIDO_ACTION.deregister.action
    }

    /**
     * Command 8; success simply calls the given listener, and on error a null listener leads to
     * message 17 instead.
     */
    internal fun deRegister(listener : NAAppPassResult? = null){
        NAFidoLog.logT("NAAppPassManager deRegister()")

        val manager = NAFidoHttpOpenAPIManager()
        val url = createUrl("/ekp/service/openapi/IF_HAPP_FIDO_006_reqDeregister")
        val data = RequestCreator.createDeRegData(authenticatorInfo)
        manager.requtestDeReg(
                8,
                url,
                data,
                this@NAAppPassManager,
                listener
        )

    }


    /**
     * Reads the key set stored under domain, used as both name and key, loads each entry into a
     * fresh AuthenticatorInfo and returns its loginInfo. aaID is chosen by substring, checking
     * 0000#0002, then 0000#0008, then 0000#0004; a key containing none of them gets an empty aaID.
     * The context parameter shadows the field.
     */
    fun getLoginInfoList(context: Context, domain: String) : List<FidoLoginInfo>{

        NAFidoLog.logT("NAAppPassManager getLoginInfoList()")
        NAFidoLog.logT("domain = $domain")

        val userKeySet = NAAppPassLibProperty.getPropertyStringSet(context, domain, domain)
        if (userKeySet.isEmpty()) return emptyList()

        NAFidoLog.log("userKeySet = $userKeySet")
        val infoList : MutableList<FidoLoginInfo> = mutableListOf()
        userKeySet.forEach {
            val authenticatorInfo = AuthenticatorInfo()
            saveMethod.loadSEEDData(context, domain, it, authenticatorInfo)
            authenticatorInfo.loginInfo.aaID =
                when{
                    it.contains("0000#0002") -> "0000#0002"
                    it.contains("0000#0008") -> "0000#0008"
                    it.contains("0000#0004") -> "0000#0004"
                    else -> ""
                }
            infoList.add(authenticatorInfo.loginInfo)
        }

        return infoList.toList()
    }

    /**
     * Saves userID and empID for the reply, which arrives in the two-argument callbacks because
     * command 10 is sent with a NAAppPassAuthenticatorResult.
     */
    fun getRegisteredAuthenticators(info: AuthenticatorInfo, directListener: NAAppPassAuthenticatorResult){
        NAFidoLog.logT("NAAppPassManager getRegisteredAuthenticators()")

        userID = info.userID
        empID = info.empId

        val manager = NAFidoHttpOpenAPIManager()
        val url = createUrl("/ekp/service/openapi/IF_HAPP_FIDO_009_getAuthenticators")
        val data = RequestCreator.createGetAuthenticatorData(info)
        manager.getAuthenticators(
            10,
            url,
            data,
            this@NAAppPassManager,
            directListener
        )
    }


    // 콜백 리스너

    override fun onHttpRequestSuccess(
        responseInfo: ResponseInfo,
        command: Int,
        baseResponse: BaseResponse,
        listener: NAAppPassResult?
    ) {
        NAFidoLog.logT("NAAppPassManager onHttpRequestSuccess()")


        // Stored first, so an error code set below is already on the saved response when message
        // 17 is posted.
        mResponseInfo = responseInfo

        // Each branch number is the command its request was sent with; numbers without a branch
        // are ignored.
        when (command){
            //registered
            0 -> {

                NAFidoLog.log(">>> Operation.REG")

                //서버로 부터 받은 AppID 갱신
                if (baseResponse is ResponseRegAndAuth){
                    NAFidoLog.log(">>> responseRegAndAuth : $baseResponse")

                    // The server's appID replaces the local one before checkAppID rewrites its
                    // host for the facet request.
                    val value = baseResponse.appID
                    authenticatorInfo.appID = value
                    authenticatorInfo.token = baseResponse.token
                    authenticatorInfo.loginIdType = baseResponse.loginIdType

                    //app 등록 정책 체크(특정 기기, 금지된 디바이스, 아이디, 인증장치, 등)
                    if (!checkPolicy(baseResponse)){
                        NAFidoLog.log(">>> 허용되지 않는 기기, 아이디, 인증장치 입니다.")

                        mResponseInfo.fidoError = FidoError.OX1100
                        handler.sendEmptyMessage(17)
                        return
                    }
                }



                // Requested with command 1 so the reply returns to the registration facet branch.
                val manager = NAFidoHttpOpenAPIManager()
                val url = checkAppID()
                val data = RequestCreator.createFacetIDListData(authenticatorInfo)
                manager.requtestFacetIDLists(
                        1,
                        url,
                        data,
                        this@NAAppPassManager)
            }

            2 -> {
                NAFidoLog.log(">>> Operation.REG_RESPONSE")

                //등록이 모두 끝남, 인증과정을 거침

                listener?.success(FidoError.OX0000.codeText, responseInfo)
            }

            1 -> {
                NAFidoLog.log(">>> Operation.REG_FACETLIST")

                // checkAllowedFacets returns true on rejection, so true here ends registration
                // with OX1100; a body of another type skips the check, and message 1 is posted
                // after 1000 ms.
                if (baseResponse is ResponseFacetIDs){
                    if(checkAllowedFacets(baseResponse.trustedFacetIDs)){
                        NAFidoLog.log(">>> 허용가능한 FacetId가 아닙니다.")
                        mResponseInfo.fidoError = FidoError.OX1100
                        handler.sendEmptyMessage(17)
                        return
                    }
                }

                handler.sendEmptyMessageDelayed(1, 1000)
            }

            4 -> {
                NAFidoLog.log(">>> Operation.AUTH")

                // Same as command 0, except loginIdType is not copied and the facet list follows
                // with command 5.
                if (baseResponse is ResponseRegAndAuth){
                    val value = baseResponse.appID
                    authenticatorInfo.appID = value
                    authenticatorInfo.token = baseResponse.token

                    //app 등록 정책 체크(특정 기기, 금지된 디바이스, 아이디, 인증장치, 등)
                    if (!checkPolicy(baseResponse)){
                        NAFidoLog.log(">>> 허용되지 않는 기기, 아이디, 인증장치 입니다.")

                        mResponseInfo.fidoError = FidoError.OX1100
                        handler.sendEmptyMessage(17)
                        return
                    }
                }



                val manager = NAFidoHttpOpenAPIManager()
                val url = checkAppID()
                val data = RequestCreator.createFacetIDListData(authenticatorInfo)
                manager.requtestFacetIDLists(
                        5,
                        url,
                        data,
                        this@NAAppPassManager)
            }

            5 -> {
                NAFidoLog.log(">>> Operation.AUTH_FACETLIST")

                if (baseResponse is ResponseFacetIDs){
                    if(checkAllowedFacets(baseResponse.trustedFacetIDs)){
                        NAFidoLog.log(">>> 허용가능한 FacetId가 아닙니다.")
                        mResponseInfo.fidoError = FidoError.OX1100
                        handler.sendEmptyMessage(17)
                        return
                    }
                }

                // PC authentication always posts message 1; otherwise an empty aaID posts 1 and a
                // set aaID posts 8, each after 1000 ms.
                if (authenticatorInfo.request == FIDO_ACTION.authenticationForPC.action){
                    handler.sendEmptyMessageDelayed(1, 1000)
                }
                else{
                    if (authenticatorInfo.aaID.isEmpty()) handler.sendEmptyMessageDelayed(1, 1000)
                    else handler.sendEmptyMessageDelayed(8, 1000)
                }

            }

            6 -> {
                NAFidoLog.log(">>> Operation.AUTH_RESPONSE")

                // The token is replaced only when the body is a ResponseAuthResp, and success is
                // reported either way.
                if (baseResponse is ResponseAuthResp){
                    val token = baseResponse.token
                    authenticatorInfo.token  = token

                    NAFidoLog.log(">>> token = ${baseResponse.token}")

                }

                //인증이 모두 끝남, 정상 로그인 되었음을 알림

                listener?.success(FidoError.OX0000.codeText, responseInfo)
            }

            8 -> {
                NAFidoLog.log(">>> Operation.DEREG")

                listener?.success(FidoError.OX0000.codeText, responseInfo)
            }


        }

    }

    override fun onHttpRequestError(
        responseInfo: ResponseInfo,
        command: Int,
        baseResponse: BaseResponse,
        listener: NAAppPassResult?
    ) {
        NAFidoLog.logT("NAAppPassManager onHttpRequestError()")
        NAFidoLog.log(">>> command : $command")
        NAFidoLog.log(">>> statusCode : ${responseInfo.statusCode}")

        mResponseInfo = responseInfo

        // A non-200 status with no error yet gets OX9998; an error already set, or a 200 that
        // reaches this path, is left as it is.
        if (responseInfo.statusCode != 200){
            if (responseInfo.fidoError == null)
                responseInfo.fidoError = FidoError.OX9998
        }



        // The command 0 request is sent without a listener and always posts message 17; other
        // commands call fail when a listener is present, otherwise they post 17.
        when (command){
            //registered
            0 -> {
                NAFidoLog.log(">>> Operation.REG")
                handler.sendEmptyMessage(17)
            }

            else -> {
                if (listener != null) listener.fail(FidoError.OX9999.codeText,responseInfo)
                else handler.sendEmptyMessage(17)

                NAFidoLog.log(">>> Operation.else")

            }
        }

    }

    /**
     * Reconciling here also deletes local data the server no longer lists; with a null listener,
     * neither the reconciliation nor the callback runs.
     */
    override fun onHttpRequestSuccess(
        responseInfo: ResponseInfo,
        listener: NAAppPassAuthenticatorResult?
    ) {

        NAFidoLog.log(">>> Operation.GETAUTHENTICATORS_COMPLETE")

        if (listener != null) {
            val res = checkLocalAuthenticators(userID, empID, responseInfo)
            listener.success(FidoError.OX0000.codeText, res, responseInfo.fidoAAIDs)
        }
    }

    /**
     * Only the listener is told; nothing is posted to handler.
     */
    override fun onHttpRequestError(
        responseInfo: ResponseInfo,
        listener: NAAppPassAuthenticatorResult?
    ) {

        NAFidoLog.log(">>> Operation.GETAUTHENTICATORS")

        if (listener != null) listener.fail(FidoError.OX9999.codeText,responseInfo)

        
    }

    /**
     * Returns true to reject: a null list, or one without authenticatorInfo.facetID; only an exact
     * match of the facet ID passes.
     */
    private fun checkAllowedFacets(trustedIdList : List<String>?) : Boolean{
        NAFidoLog.logT("checkAllowedFacets()")
        NAFidoLog.logT(">>> trustedIdList : $trustedIdList")

        if (trustedIdList == null) return true

        NAFidoLog.log(">>> getFacetID() : ${authenticatorInfo.facetID}")
        NAFidoLog.log(">>> trustedIdList.contains(mUserInfo.getFacetID()) = ${trustedIdList.contains(authenticatorInfo.facetID)}")

        if (!trustedIdList.contains(authenticatorInfo.facetID)) return true

        return false
    }

    /**
     * The key comes from whichever saveMethod version has selected at the time of the call.
     */
    internal fun getUserAAIDKey() : String{
        return saveMethod.getUserAAIDKey(authenticatorInfo)
    }

}
