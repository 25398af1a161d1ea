/*
 * Runs the push-notification settings screen: it builds a switch list from the bitmasks stored in
 * NAProperties and turns each switch change into a server request. A toggle records the wanted
 * kind and device status in requestKind and deviceStatus, then asks Firebase for the instance-id
 * token, and a companion token handler posts the request with that token. The response listeners
 * either commit requestKind to NAProperties or rebuild the list from the stored values, which puts
 * the switches back to their stored state. While the shared progress bar is visible, touches on
 * list rows are swallowed, so a second toggle can't start mid-request.
 */
package app.settings

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DeviceStatusType
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NoticeKindType
import com.cyvotec.gwoneui.datastore.SettingItemType
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import app.api.BaseResponseListener
import app.api.GatewayApi
import app.api.ResponseInfo2
import app.api.ResponsePushInfo
import app.login.MainViewManager
import app.navigation.BaseViewFragment
import app.navigation.TabSelectListener
import app.navigation.TabTitleSpec
import app.util3.FileLogger
import app.webview2.ActionRunnable

class PushSettingFragment : BaseViewFragment(), TabSelectListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener {

    /**
     * The adapter gets this same list instance, so updateNoticeKindUi clears and refills it in
     * place rather than replacing it.
     */
    private val settingItems = ArrayList<SettingItem>()
    lateinit var navigationBar: NANavigationBar
    lateinit var listView: ListView
    lateinit var settingAdapter: SettingsListAdapter

    /**
     * Holds the notice-kind bitmask of the change in flight, so the token and response callbacks
     * can send it and later store it; reset to DEFAULT_KIND once a request ends without being
     * committed.
     */
    private var requestKind = DEFAULT_KIND
    /**
     * Device status sent with the next notification update; the master switch sets it, and kind
     * toggles copy it from NAProperties.
     */
    private var deviceStatus = DeviceStatusType.use.value

    /**
     * Listener for the push-setting request; both outcomes end by rebuilding the list from
     * NAProperties and hiding the progress bar.
     */
    private val pushSettingListener = object  : BaseResponseListener() {
        override fun onFailure(responseInfo : ResponseInfo2) {
            showErrorPushInfo(this@PushSettingFragment,responseInfo)
        }

        override fun onSuccess(responseInfo: ResponseInfo2) {
            // Success goes through onPushNotiInfoFailed, which redraws from stored properties and
            // clears requestKind without writing anything back.
            onPushNotiInfoFailed(this@PushSettingFragment)
        }
    }

    /**
     * Listener for the notification update; only its success path writes requestKind into
     * NAProperties.
     */
    private val pushNotiListener = object  : BaseResponseListener() {
        override fun onFailure(responseInfo : ResponseInfo2) {
            showErrorPushInfo(this@PushSettingFragment, responseInfo)
        }

        override fun onSuccess(responseInfo: ResponseInfo2) {
            onPushNotiInfoSuccess(this@PushSettingFragment)
        }
    }

    override fun onActivityReady() {
        blockTouch()
        navigationBar.run {
            setTitle(getStringOrEmpty(R.string.push_setting_title))
            leftIconProvider = TabTitleSpec(iconRes = R.drawable.icon_back)
            rightIconProvider = TabTitleSpec()
            navigationListener = this@PushSettingFragment
            invalidate()
        }
        // The adapter starts with the empty list; rows appear only once updateNoticeKindUi fills
        // it.
        settingAdapter = SettingsListAdapter(context, settingItems)
        // Rows route touches to onTouch, which is what blocks input while a request is running.
        settingAdapter.touchListener = this
        listView.adapter = settingAdapter
    }

    fun updateNoticeKindUi() = run {
        FileLogger.writeLog(31, "updateNoticeKindUi")
        // A detached fragment has no screen to redraw, so the rebuild is skipped.
        if (isDetached) return@run

        // Unhooked during the rebuild so that switches set from stored state don't fire
        // onCheckedChanged and send requests.
        settingAdapter.checkedChangeListener = null
        var noticeKind = NAProperties.shared.noticeKind
        val moduleKind = NAProperties.shared.moduleKind
        // This local shadows the deviceStatus field, so a rebuild never touches the pending
        // status.
        val deviceStatus = NAProperties.shared.deviceStatus
        var hasMailModule = (moduleKind and NoticeKindType.mail.value) > 0
        var hasNoteModule = (moduleKind and NoticeKindType.note.value) > 0
        var hasBioModule = (moduleKind and NoticeKindType.bio.value) > 0
        // Any status other than stop counts as enabled, including values other than use.
        var isPushEnable = DeviceStatusType.stop.value != deviceStatus
        var isMailSelected = (noticeKind and NoticeKindType.mail.value) > 0
        var isNoteSelected = (noticeKind and NoticeKindType.note.value) > 0
        val fidoAvaliable = NAAppPassManager.getInstance(viewController!!).isFidoAvaliable
        // the bio switch only shows as on when FIDO is available on this device
        var isBioSelected = (noticeKind and NoticeKindType.bio.value) > 0 && fidoAvaliable

        settingItems!!.clear()
        // Re-syncs pushEnable with the stored status, undoing the optimistic write in
        // onCheckedChanged if the request did not commit.
        NAProperties.shared.pushEnable = isPushEnable
        settingItems!!.add(SettingItem(id = R.id.push_setting_all, type = SettingItemType.switch_, title = getStringOrEmpty(R.string.Config_SetAlarm), isChecked = isPushEnable))
        // Example: with push enabled and moduleKind holding the mail and bio bits, the list
        // becomes master, mail, bio and the bio description, four rows; with push stopped only the
        // master row stays.
        if (isPushEnable) {
            if (hasMailModule) {
                settingItems!!.add(SettingItem(id = R.id.push_setting_mail, type = SettingItemType.switch_, title = getStringOrEmpty(R.string.config_push_mail), isChecked = isMailSelected))
            }
            if (hasNoteModule) {
                settingItems!!.add(SettingItem(id = R.id.push_setting_note, type = SettingItemType.switch_, title = getStringOrEmpty(R.string.config_push_note), isChecked = isNoteSelected))
            }
            if (hasBioModule) {
                settingItems!!.add(SettingItem(id = R.id.push_setting_bio, type = SettingItemType.switch_, title = getStringOrEmpty(R.string.config_push_bio), isChecked = isBioSelected))
                // A default-type row with no switch state, shown under the bio switch.
                settingItems!!.add(SettingItem(id = R.id.push_setting_bio_description, type = SettingItemType.default_, title = getStringOrEmpty(R.string.push_setting_bio_description)))
            }
        }
        settingAdapter.notifyDataSetChanged()
        // Hooked back on only after notifyDataSetChanged, so only user toggles from here on reach
        // onCheckedChanged.
        settingAdapter.checkedChangeListener = this
    }

    override fun onTabSelected(index: Int) {
        // The index is ignored: every navigation-bar icon goes back and clears the progress bar.
        viewController!!.onBackPressed()
        MainViewManager.getInstance().hideProgress()
    }

    override fun onCheckedChanged(button: CompoundButton?, z: Boolean) {
        FileLogger.writeLog(31, "onCheckedChanged()")
        // Rows carry their resource id as an Int tag; a missing or non-Int tag makes the change a
        // no-op.
        val id = (button?.tag as? Int) ?: return
        FileLogger.writeLog(31, "id = $id")
        when (id) {
            R.id.push_setting_all -> {
                // Written before any response; a failed request reverts it through
                // updateNoticeKindUi.
                NAProperties.shared.pushEnable = z
                deviceStatus = when (z) {
                    true -> DeviceStatusType.use.value
                    else -> DeviceStatusType.stop.value
                }
                // Turning the master switch on or off keeps the selected kinds unchanged and only
                // changes the status sent.
                requestKind = NAProperties.shared.noticeKind
                FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(OnInstanceIdCompleteListener(this, 0))
            }

            R.id.push_setting_mail, R.id.push_setting_bio, R.id.push_setting_note -> {
                val value = when (id) {
                    R.id.push_setting_mail -> NoticeKindType.mail.value
                    R.id.push_setting_bio -> NoticeKindType.bio.value
                    R.id.push_setting_note -> NoticeKindType.note.value
                    else -> NoticeKindType.none.value
                }
                var noticeKind = NAProperties.shared.noticeKind
                when (z) {
                    // Checking ORs the kind's bit into the stored mask.
                    true -> noticeKind = noticeKind or value
                    else -> if (noticeKind != 0) noticeKind = noticeKind xor value
                }
                requestKind = noticeKind
                // A kind toggle resends the stored status unchanged.
                deviceStatus = NAProperties.shared.deviceStatus
                FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(OnInstanceIdCompleteListener(this, 1))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? = run {
        val root = inflater.inflate(R.layout.content_setting_list, group, false)
        navigationBar = root.findViewById(R.id.setting_navigation_bar)
        listView = root.findViewById(R.id.setting_listview)
        root
    }

    override fun onResume() {
        super.onResume()
        // The ActionRunnable runs on the controller's handler 500 ms after each resume.
        viewController!!.handler.postDelayed(ActionRunnable(this), 500)
    }

    /**
     * Returning true consumes the event, so rows ignore touches while the shared progress bar is
     * showing.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean = when (MainViewManager.getInstance().mainController.progressBar.visibility) {
        View.VISIBLE -> { FileLogger.writeLog(31, "onTouch ... block"); true }
        else -> { false }
    }

    companion object {
        const val DEFAULT_KIND = 0

        /**
         * The list is redrawn from stored properties before requestKind is cleared, which reverts
         * the switch the user just flipped. Then an alert is shown and the progress bar is hidden.
         */
        private fun showErrorPushInfo(fragment: PushSettingFragment, responseInfo: ResponseInfo2) {
            FileLogger.writeLog(31, "errorPushInfo()")
            fragment.run {
                updateNoticeKindUi()
                requestKind = DEFAULT_KIND
                val errorMessage = (responseInfo as? ResponsePushInfo)?.serverErrMsg
                // The message is chosen in order: a non-empty serverErrMsg, then a non-empty
                // resultMsg, else the default string. Any response that is not a ResponsePushInfo
                // falls through to the default.
                val errorMessageFromServer = when {
                    (responseInfo as? ResponsePushInfo) == null -> false
                    errorMessage == null -> false
                    errorMessage.isNotEmpty() -> true
                    else -> false
                }
                val message = when {
                    errorMessageFromServer -> errorMessage!!
                    (responseInfo as? ResponsePushInfo)?.resultMsg != null && (responseInfo as? ResponsePushInfo)?.resultMsg!!.isNotEmpty() -> (responseInfo as? ResponsePushInfo)?.resultMsg!!
                    else -> getStringOrEmpty(R.string.error_default_server_message)
                }
                viewController!!.showAlert(getStringOrEmpty(R.string.Information), message)
            }
            MainViewManager.getInstance().hideProgress()
        }

        fun onPushNotiInfoSuccess(fragment: PushSettingFragment) {
            FileLogger.writeLog(31, "successPushNotiInfo()")
            fragment.run {
                FileLogger.writeLog(31, "requestDeviceStatus = $deviceStatus")
                FileLogger.writeLog(31, "requestKind = $requestKind")
                // Only the kind mask is persisted here. The pending deviceStatus is not stored by
                // this method, and a further token request follows.
                NAProperties.shared.noticeKind = requestKind
                FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(OnInstanceIdCompleteListener(fragment, 2))
            }
        }

        /**
         * Despite its name, this is the path that pushSettingListener's success and failure both
         * end on.
         */
        fun onPushNotiInfoFailed(fragment: PushSettingFragment) {
            fragment.run {
                updateNoticeKindUi()
                requestKind = DEFAULT_KIND
                MainViewManager.getInstance().hideProgress()
            }
        }

        /**
         * An empty token sends nothing and leaves the progress bar as it was.
         */
        fun onTokenLoadPushSetting(fragment: PushSettingFragment, instanceIdResult : InstanceIdResult) {
            val token = instanceIdResult.token
            if(!TextUtils.isEmpty(token)) {
                MainViewManager.getInstance().showProgress()
                val gw = GatewayApi
                gw.requestPushSettingInfo(
                    ConstDefine.mobileDomain + ConstDefine.OPA_PUSH_URL_GET_PUSHSETTINGINFO,
                    NAProperties.shared.empId, token, fragment.pushSettingListener
                )
            }
        }

        /**
         * Identical to onTokenLoadPushSetting: same URL, arguments and listener.
         */
        fun onTokenLoadPushSettingRetry(fragment: PushSettingFragment, instanceIdResult : InstanceIdResult) {
            val token = instanceIdResult.token
            if(!TextUtils.isEmpty(token)) {
                MainViewManager.getInstance().showProgress()
                val gw = GatewayApi
                gw.requestPushSettingInfo(
                    ConstDefine.mobileDomain + ConstDefine.OPA_PUSH_URL_GET_PUSHSETTINGINFO,
                    NAProperties.shared.empId, token,
                    fragment.pushSettingListener
                )
            }
        }

        /**
         * The result may be null here; a null or empty token skips the request.
         */
        fun onTokenUpdateNotiInfo(fragment: PushSettingFragment, instanceIdResult: InstanceIdResult?) {
            val token = instanceIdResult?.token
            if (!TextUtils.isEmpty(token)) {
                MainViewManager.getInstance().showProgress()
                val gw = GatewayApi
                // The pending mask is sent as decimal text, together with the current language
                // code and the pending device status.
                gw.requestPushNotiInfo(
                    ConstDefine.mobileDomain + ConstDefine.OPA_PUSH_URL_SET_MOBLNOTIINFO,
                    NAProperties.shared.empId, token, fragment.requestKind.toString() + "", NAProperties.shared.currLanguage.code,
                    fragment.deviceStatus, fragment.pushNotiListener
                )
            }
        }

        fun onTokenUpdateNotiInfoSecond(fragment: PushSettingFragment, instanceIdResult: InstanceIdResult?) {
            // 토큰 받아서 처리
            val token = instanceIdResult?.token
            if (!TextUtils.isEmpty(token)) {
                MainViewManager.getInstance().showProgress()
                val gw = GatewayApi
                gw.requestPushNotiInfo(
                    ConstDefine.mobileDomain + ConstDefine.OPA_PUSH_URL_SET_MOBLNOTIINFO,
                    NAProperties.shared.empId, token, fragment.requestKind.toString() + "", NAProperties.shared.currLanguage.code,
                    fragment.deviceStatus, fragment.pushNotiListener
                )
            }
        }
    }
}
