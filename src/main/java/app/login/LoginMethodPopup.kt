/*
 * Shows a popup listing the ways a user can sign in: a fixed ID/password row, then stored FIDO
 * login entries grouped by company, padded with blank rows to six. When the activity is ready it
 * reads the stored login infos on an IO coroutine and reduces them to distinct (userId, empId)
 * pairs. It then asks the server for each pair's registered authenticators one pair at a time;
 * success and fail each record that pair's server AAID list and start the next request. After the
 * last reply, updateUI reloads the stored entries, drops the ones the server no longer lists,
 * groups and sorts them, and fills the shared items list on the main thread. Tapping a login row
 * or the close button reports through the ResultCallback and dismisses the popup.
 */
package app.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import app.navigation.BaseViewFragment
import app.settings.FidoLoginState
import app.settings.SettingAdapter
import app.util3.FileLogger
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.naonpasslib.fido.FidoLoginInfo
import com.cyvotec.naonpasslib.fido.NAAppPassManager
import com.cyvotec.naonpasslib.fido.gson.response.RespAuthenticator
import com.cyvotec.naonpasslib.fido.http.ResponseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginMethodPopup : BaseViewFragment(), View.OnClickListener, AdapterView.OnItemClickListener, NAAppPassManager.NAAppPassAuthenticatorResult {

    lateinit var loginPopupClose: ImageView
    lateinit var listView: ListView

    lateinit var settingAdapter: SettingAdapter

    private var listHeight = 0

    /**
     * Number of pairs to query; the chain of requests ends when currentIndex reaches it.
     */
    var requestCount = 0
    /**
     * Index into requestList of the request now in flight; success and fail both read it before
     * advancing it, so only one request may be outstanding at a time.
     */
    var currentIndex = 0

    /**
     * The same list instance is handed to the SettingAdapter, so rows are added here and then
     * shown by calling notifyDataSetChanged.
     */
    private var items: ArrayList<FidoLoginState> = ArrayList<FidoLoginState>()

    var requestList: List<Pair<String, String>> = ArrayList()

    /**
     * Filled by success and fail, keyed by (userId, empId), and read by updateUI once every pair
     * has answered.
     */
    val serverAAIDMap: MutableMap<Pair<String, String>, List<String>> = mutableMapOf()

    private var callback: ResultCallback? = null

    fun setCallback(callback: ResultCallback) {
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.content_login_popup, container, false)

        val loginPopupRoot = view.findViewById<ConstraintLayout>(R.id.login_popup_root)
        loginPopupClose = view.findViewById(R.id.login_popup_close)
        listView = view.findViewById(R.id.login_popup_listview)

        return view
    }



    override fun onActivityReady() {
        blockTouch()
        MainViewManager.getInstance().showProgress()

        loginPopupClose.setOnClickListener(this)

        // view type 11: login method row
        addItem(11, getStringOrEmpty(R.string.fido_authenticator_id_pw), R.drawable.ico_login_id, null)

        settingAdapter = SettingAdapter(context, items)
        settingAdapter.setItemClickListener(this)
        listView.adapter = settingAdapter
        listView.onItemClickListener = this

        // Fixed at six standard row heights, matching the six rows that addDummyItems pads to.
        listHeight = parentResources.getDimensionPixelSize(R.dimen.list_item_setting_normal_bio_height) * 6
        val params = listView.layoutParams
        params.height = listHeight
        listView.layoutParams = params
        listView.requestLayout()

        GlobalScope.launch(Dispatchers.IO) {
            val loginInfoList: List<FidoLoginInfo> = MainViewManager.parantVC.appPassManager.getLoginInfoList(viewController, NAProperties.shared.gwDomain)
            // With nothing stored, no server request is made and the list shows only the
            // ID/password row plus five placeholders.
            if (loginInfoList.isEmpty()) {
                withContext(Dispatchers.Main) {
                    addDummyItems()
                    settingAdapter.notifyDataSetChanged()
                    MainViewManager.getInstance().hideProgress()
                }
                return@launch
            }
            FileLogger.writeLog(31, "loginInfoList\n$loginInfoList")
            val tmpRequestList = loginInfoList.map { it.userId to it.empId }

            // Duplicates are dropped so each user is queried once; for example, three stored
            // entries for the same user and employee with different aaIDs yield one request.
            requestList = tmpRequestList.distinct().toList()
            FileLogger.writeLog(31, "requestList\n$requestList")
            requestCount = requestList.size
            currentIndex = 0

            // Only the first pair is requested here; success and fail request each following pair
            // in turn.
            val (userId, empId) = requestList[currentIndex]
            withContext(Dispatchers.Main) {
                MainViewManager.parantVC.requestRegisteredAuthenticators(userId, empId, this@LoginMethodPopup)
            }
        }
    }
    override fun onBackPressed() {
        MainViewManager.getInstance().hideProgress()
        super.onBackPressed()
    }

    override fun success(
        resultCode: String,
        authenticator: List<RespAuthenticator>,
        serverAAID: List<String>
    ) {
        FileLogger.writeLog(31, "success() ---")
        FileLogger.writeLog(31, "resultCode = $resultCode, authenticator = $authenticator, serverAAID = $serverAAID")

        val req = requestList[currentIndex]

        serverAAIDMap[req] = serverAAID

        currentIndex += 1
        if (currentIndex >= requestCount) {
            updateUI()
            return
        }
        val (userId: String, empId: String) = requestList[currentIndex]
        MainViewManager.parantVC.requestRegisteredAuthenticators(userId, empId, this)
    }

    override fun fail(resultCode: String, responseInfo: ResponseInfo) {
        FileLogger.writeLog(31, "fail() ---")

        // A failed lookup stores an empty list, so updateUI will remove every stored entry for
        // this user.
        val req = requestList[currentIndex]
        val empty = listOf<String>()

        serverAAIDMap[req] = empty

        currentIndex += 1
        if (currentIndex >= requestCount) {
            updateUI()
            return
        }
        val (userId: String, empId: String) = requestList[currentIndex]
        MainViewManager.parantVC.requestRegisteredAuthenticators(userId, empId, this)
    }
    fun updateUI() {
        FileLogger.writeLog(31, "updateUI()")
        FileLogger.writeLog(31, "serverAAIDMap = $serverAAIDMap")

        GlobalScope.launch(Dispatchers.IO) {
            val loginInfoList: MutableList<FidoLoginInfo> = MainViewManager.parantVC.appPassManager.getLoginInfoList(viewController, NAProperties.shared.gwDomain).toMutableList()

            FileLogger.writeLog(31, "loginInfoList\n$loginInfoList")

            // drop authenticators the server no longer reports for that user
            for ((req, serverAaidList) in serverAAIDMap) {
                val (userId, empId) = req
                val itemsToRemove = mutableListOf<FidoLoginInfo>()

                for (item in loginInfoList) {
                    if (item.userId == userId && item.empId == empId && item.aaID !in serverAaidList) {
                        itemsToRemove.add(item)
                    }
                }

                loginInfoList.removeAll(itemsToRemove)
            }

            // Groups are ordered by company name. Because the two sorts are stable and applied in
            // sequence, the entries in each group end up ordered by userId and then by aaID. Each
            // group's entries are filtered by cmpId alone.
            val itemMap = loginInfoList.map { it.cmpId to it.cmpName }
                .distinct()
                .sortedWith(compareBy { it.second })
                .associateWith { pair -> loginInfoList.filter { it.cmpId == pair.first }.sortedWith(compareBy { it.aaID }).sortedWith(compareBy { it.userId }) }

            FileLogger.writeLog(31, "itemMap = $itemMap")

            withContext(Dispatchers.Main) {
                addGroupedItems(itemMap)
                addDummyItems()
                settingAdapter.notifyDataSetChanged()
                MainViewManager.getInstance().hideProgress()
            }
        }
    }

    private fun addGroupedItems(map: Map<Pair<String, String>, List<FidoLoginInfo>>) {
        map.forEach { (pair, infoList) ->
            var cmpName = pair.second

            // When the company name is empty, the header falls back to the first entry's gwDomain.
            // A group always has at least one entry, because its key came from an entry.
            if (cmpName.isEmpty()) {
                cmpName = if (infoList.first().gwDomain.isNotEmpty()) infoList.first().gwDomain else ""
            }

            // view type 10: company group header
            addItem(10, cmpName, 0, null)

            infoList.forEach { info ->
                @DrawableRes val imgResId = when(info.aaID) {
                    "0000#0002" -> R.drawable.ico_login_finger
                    "0000#0004" -> R.drawable.ico_login_pin
                    "0000#0008" -> R.drawable.ico_login_pattern
                    else -> R.drawable.ico_login_id
                }
                addItem(11, info.userId, imgResId, info)
            }
        }
    }
    private fun addDummyItems() {
        FileLogger.writeLog(31, "addDummyItem()")

        // pad the list up to six rows with empty placeholders (view type 13)
        if (items.size < 6) {
            FileLogger.writeLog(31, "${6 - items.size} 더미 생성")
            for (i in 0 until (6 - items.size)) {
                val item: FidoLoginState = FidoLoginState()
                item.resultCode = 13
                items.add(item)
            }
        }
    }
    /**
     * The statusIcon parameter is stored in statusCode, and userId holds whatever label the row
     * shows, such as a company name for a header.
     */
    private fun addItem(resultCode: Int, userId: String, statusIcon: Int, loginInfo: FidoLoginInfo?) {
        val item: FidoLoginState = FidoLoginState()
        item.userId = userId
        item.resultCode = resultCode
        item.loggedIn = false
        item.statusCode = statusIcon
        item.loginInfo = loginInfo
        items.add(item)
    }

    @Override
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.login_popup_close -> {
                // The callback is notified before the popup is dismissed; the same dismissal also
                // hides the progress indicator.
                callback?.onClosed()
                onBackPressed()
            }
        }
    }

    @Override
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        FileLogger.writeLog(31, "onItemClick() position = $position")

        val adapter: Adapter? = parent?.adapter
        val viewType: Int? = adapter?.getItemViewType(position)
        // Only login rows of view type 11 react; taps on headers and placeholders do nothing.
        viewType?.let {
            when(viewType) {
                11 -> {
                    FileLogger.writeLog(31, "인증장치 클릭 !!")

                    val item = adapter.getItem(position)
                    val item1 = item as FidoLoginState
                    // The ID/password row carries no loginInfo, so tapping it sends a newly
                    // constructed FidoLoginInfo under the key "loginInfo".
                    callback?.onResult(mapOf(Pair<String, FidoLoginInfo>("loginInfo", item1.loginInfo
                        ?: FidoLoginInfo())))
                    onBackPressed()

                }
                else -> {}
            }
        }
    }
}
