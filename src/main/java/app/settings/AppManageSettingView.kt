/*
 * Builds the app-management settings screen: a navigation bar with a back icon sits above a
 * ListView of SettingItem rows, and those rows live in one list shared with the adapter.
 * onCreateView binds the views. onActivityReady then wires the adapter to that list and fills it
 * through buildItems. Each toggle writes to NAProperties and calls buildItems again, which clears
 * the rows and rebuilds them from the stored flags. Row taps arrive through onItemClick from the
 * ListView, while taps on controls inside a row arrive through onClick with the row's resource id
 * as the view tag.
 */
package app.settings

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import app.message.BundleFactory
import app.menu.ThemedAlertBuilder
import app.navigation.BaseViewFragment
import app.navigation.TabSelectListener
import app.navigation.TabTitleSpec
import app.tab.CallbackDispatcher
import com.google.firebase.iid.FirebaseInstanceId
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.NATransition
import com.cyvotec.gwoneui.datastore.SettingItemType
import app.util3.DialogActionListener
import app.util3.FileLogger

class AppManageSettingView : BaseViewFragment(), TabSelectListener, View.OnClickListener,
    AdapterView.OnItemClickListener {
    lateinit var navigationBar: NANavigationBar
    lateinit var listView: ListView

    lateinit var settingAdapter: SettingsListAdapter
    /**
     * This list is handed to SettingsListAdapter, so rows are changed by clearing and refilling
     * this same instance and then notifying the adapter, never by reassigning it.
     */
    private val items: ArrayList<SettingItem> = ArrayList()

    /**
     * Both fields are used only by onItemClick's unlock counter, and a lastTapTime of 0 means no
     * tap sequence is in progress.
     */
    private var tapCount = 0       // 연속 탭 카운트
    private var lastTapTime = 0L   // 최근 탭 시각

    companion object {
        @JvmField
        val INITIAL_VALUE: Int = 0

        @JvmStatic
        fun newInstance(): AppManageSettingView {
            // The argument bundle carries the view tag, the display status and a left-to-right
            // transition, and the navigation base class reads these.
            val bundle = BundleFactory.createBundle("viewTag", "NAAppManageSettingView")
            bundle.putString("status", DispStatus.mainTab_Settings_AppManage.name)
            bundle.putString("transition", NATransition.leftToRight.name)

            val dispatchComponent = AppManageSettingView()
            dispatchComponent.setArguments(bundle)

            return dispatchComponent
        }
    }

    private fun showClearCacheDialog() {

        val builder = ThemedAlertBuilder(viewController)

        builder.setIcon(R.drawable.pop_warning)
        builder.setTitle(getStringOrEmpty(R.string.Config_ClearCashe))
        builder.setMessage(getStringOrEmpty(R.string.setting_delete_contents_database_saved_cash))

        // Only the Yes button gets a listener, which receives this fragment. No passes no
        // listener, so it just closes the dialog.
        builder.setPositiveButton(getStringOrEmpty(R.string.Yes), DialogActionListener(this))
        builder.setNegativeButton(getStringOrEmpty(R.string.No), null)

        builder.create().show()
    }

    /**
     * This runs after onCreateView has bound navigationBar and listView. settingAdapter must be
     * assigned before buildItems, because that lateinit field is notified at the end of
     * buildItems.
     */
    override fun onActivityReady() {
        blockTouch()

        navigationBar.setTitle(getStringOrEmpty(R.string.app_manage_setting_title))

        val leftTabTitleSpec = TabTitleSpec(iconRes = R.drawable.icon_back)
        navigationBar.leftIconProvider = leftTabTitleSpec

        val rightTabTitleSpec = TabTitleSpec()
        navigationBar.rightIconProvider = rightTabTitleSpec

        // Taps on either navigation icon are routed to onTabSelected.
        navigationBar.navigationListener = this
        navigationBar.invalidate()

        settingAdapter = SettingsListAdapter(context, items)
        settingAdapter.itemClickListener = this
        listView.adapter = settingAdapter
        listView.onItemClickListener = this

        buildItems()
    }

    /**
     * The rows are derived entirely from NAProperties, so calling this after any change discards
     * every row's isChecked flip and reflects the stored state instead.
     */
    fun buildItems(){
        NAProperties.shared
        val isDevMode = NAProperties.isDevMode

        NAProperties.shared
        val isLogWriteMode = NAProperties.logWriteMode

        items.clear()

        items.add(SettingItem(R.id.app_manage_setting_cashe, SettingItemType.button, title = getStringOrEmpty(R.string.Config_ClearCashe)))

        if(isDevMode) {
            // The developer checkbox shows logWriteMode, not isDevMode, although turning it off
            // clears both.
            items.add(SettingItem(R.id.app_manage_setting_develop_mode, SettingItemType.checkBox, title = getStringOrEmpty(R.string.Config_DevMode), isChecked = isLogWriteMode))
        }
        else{
            items.add(SettingItem(R.id.app_manage_setting_develop_mode_disable, SettingItemType.default_, title = getStringOrEmpty(R.string.Config_DevMode)))
        }
        // The log rows, the prefix field, the share buttons and the path row appear only while log
        // writing is on.
        if(isLogWriteMode){
            NAProperties.shared
            items.add(SettingItem(R.id.app_manage_setting_file_prefix, SettingItemType.textFiled, title = getStringOrEmpty(R.string.devmode_log_file_prefix), value = NAProperties.logfilePrefixName, textWatcher = prefixWatcher))

            NAProperties.shared
            val logWriteKind = NAProperties.logWriteKind
            // 31 equals 1+2+4+8+16, so every one of the five bits is set. In that state only the
            // all row is shown, checked.
            items.add(SettingItem(R.id.app_manage_setting_log_all, SettingItemType.checkBox, title = getStringOrEmpty(R.string.devmode_log_all), isChecked = logWriteKind == 31, selectedData = 0))
            // Each row tests one bit. For example, logWriteKind 5 (1+4) shows the openapi and push
            // rows checked and the other three unchecked.
            if(logWriteKind != 31) {
                items.add(SettingItem(R.id.app_manage_setting_log_openapi, SettingItemType.checkBox, title = getStringOrEmpty(R.string.devmode_log_openapi), isChecked = (logWriteKind and 1) > 0, selectedData = 1))
                items.add(SettingItem(R.id.app_manage_setting_log_login, SettingItemType.checkBox, title = getStringOrEmpty(R.string.devmode_log_login), isChecked = (logWriteKind and 2) > 0, selectedData = 2))
                items.add(SettingItem(R.id.app_manage_setting_log_push, SettingItemType.checkBox, title = getStringOrEmpty(R.string.devmode_log_push), isChecked = (logWriteKind and 4) > 0, selectedData = 3))
                items.add(SettingItem(R.id.app_manage_setting_log_webview, SettingItemType.checkBox, title = getStringOrEmpty(R.string.devmode_log_webview), isChecked = (logWriteKind and 8) > 0, selectedData = 4))
                items.add(SettingItem(R.id.app_manage_setting_log_console, SettingItemType.checkBox, title = getStringOrEmpty(R.string.devmode_log_console), isChecked = (logWriteKind and 16) > 0, selectedData = 5))
            }
            items.add(SettingItem(R.id.app_manage_setting_log_share, SettingItemType.button, title = getStringOrEmpty(R.string.devmode_log_share), value = getStringOrEmpty(R.string.devmode_log_go_share)))
            items.add(SettingItem(R.id.app_manage_setting_token_share, SettingItemType.button, title = getStringOrEmpty(R.string.devmode_push_token_title), value = getStringOrEmpty(R.string.devmode_log_go_share)))
            items.add(SettingItem(R.id.app_manage_setting_log_file_path, SettingItemType.default_, title = getStringOrEmpty(R.string.devmode_log_file_path), value = ConstDefine.downloadRoot))
        }
        settingAdapter.notifyDataSetChanged()
    }

    /**
     * The index is ignored, so a tap on either icon closes the keyboard and goes back.
     */
    override fun onTabSelected(index: Int) {
        hideKeyboard()
        viewController.onBackPressed()
    }

    override fun onClick(view: View?) {
        val tag = view?.tag
        if(tag is Int) {
            when(tag){
                R.id.app_manage_setting_cashe -> { showClearCacheDialog() }
                R.id.app_manage_setting_log_all -> {
                    val item = items.firstOrNull { it.tag == R.id.app_manage_setting_log_all } ?: return
                    item.isChecked = !item.isChecked
                    NAProperties.shared
                    // Setting all five bits or none makes buildItems show either the single all
                    // row or the five separate rows.
                    NAProperties.logWriteKind = if(item.isChecked) 31 else 0  // 0 is all check off

                    buildItems()
                    settingAdapter.notifyDataSetChanged()
                }
                R.id.app_manage_setting_log_openapi,
                R.id.app_manage_setting_log_login,
                R.id.app_manage_setting_log_push,
                R.id.app_manage_setting_log_webview,
                R.id.app_manage_setting_log_console -> {
                    // The row's selectedData is an index into FileLogger.getLevels(). The level
                    // stored at that index is XORed into logWriteKind, which flips only those bits
                    // and leaves the others untouched.
                    val item = items.firstOrNull { it.tag == tag } ?: return

                    NAProperties.shared
                    val logWriteKind = NAProperties.logWriteKind

                    val logLevels = FileLogger.getLevels()
                    val setLogLevel = logLevels[item.selectedData as Int]

                    item.isChecked = !item.isChecked
                    NAProperties.shared
                    NAProperties.logWriteKind = logWriteKind xor setLogLevel

                    buildItems()
                    settingAdapter.notifyDataSetChanged()
                }
                R.id.app_manage_setting_log_share -> {
                    val bundle = BundleFactory.createBundle("viewTag", "NALogShareSettingView")
                    bundle.putString("status", DispStatus.mainTab_Settings_AppManage_LogShare.name)
                    bundle.putString("transition", NATransition.leftToRight.name)

                    val dispatchComponent = LogShareSettingView()
                    dispatchComponent.setArguments(bundle)

                    addChildFragment(dispatchComponent)
                }
                R.id.app_manage_setting_token_share -> {
                    // The catch only covers exceptions thrown while starting the token request. A
                    // successful result is delivered later to CallbackDispatcher with this
                    // fragment.
                    try {
                        val tokenTask = FirebaseInstanceId.getInstance().instanceId
                        tokenTask.addOnSuccessListener(CallbackDispatcher(this))
                    }catch (e:Exception){
                        Toast.makeText(viewController, "getToken fail!", Toast.LENGTH_LONG).show()
                    }
                }
                // Unchecking clears isDevMode too, so the rebuilt list shows the disabled
                // developer row, and the tap sequence is needed to turn it back on.
                R.id.app_manage_setting_develop_mode ->{
                    val item = items.firstOrNull { it.tag == R.id.app_manage_setting_develop_mode } ?: return
                    item.isChecked = !item.isChecked
                    NAProperties.shared
                    NAProperties.logWriteMode = item.isChecked
                    NAProperties.shared
                    NAProperties.isDevMode = item.isChecked

                    buildItems()
                }
            }
        }
    }

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View {
        // The view is inflated with attachToRoot false because the fragment framework attaches the
        // returned view itself.
        val root = layoutInflater.inflate(R.layout.content_setting_list, viewGroup, false)

        navigationBar = root.findViewById(R.id.setting_navigation_bar)
        listView = root.findViewById(R.id.setting_listview)

        return root
    }

    /**
     * Whole-row taps land here. Only the cache row and the disabled developer row react; all other
     * rows are left to onClick.
     */
    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val adapter = adapterView?.adapter ?: return
        val item = adapter.getItem(position) as SettingItem
        if(item.tag == R.id.app_manage_setting_cashe){
            showClearCacheDialog()
        } else if (item.tag == R.id.app_manage_setting_develop_mode_disable) {
            val now = System.currentTimeMillis()

            // 탭 간격이 500ms 이상이면 카운트를 초기화
            if (lastTapTime > 0 && now - lastTapTime >= 500) {
                tapCount = 0
                lastTapTime = 0L
            } else {
                tapCount++
                lastTapTime = now
            }

            // Once ten quick taps are reached, buildItems replaces the disabled row with the
            // developer checkbox, so no further taps reach this branch.
            if (tapCount >= 10) {
                NAProperties.shared
                NAProperties.isDevMode = true

                Toast.makeText(viewController, "개발자모드가 활성화 되었습니다.", Toast.LENGTH_LONG).show()
            }

            buildItems()
        }
    }

    /**
     * The initializer runs when the fragment is constructed, before onActivityReady, so the
     * watcher exists by the time buildItems attaches it to the prefix row. The prefix is saved on
     * every keystroke rather than on commit.
     */
    private val prefixWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val text = s.toString()
            NAProperties.shared
            NAProperties.logfilePrefixName = text

            // 입력된 로그 파일 접두어를 SettingItem 값에 즉시 반영
            items.find { it.tag == R.id.app_manage_setting_file_prefix }?.value = text
        }
    }
}
