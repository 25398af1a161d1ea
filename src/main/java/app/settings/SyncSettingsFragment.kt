/*
 * Builds a sync settings list from string-array resources, shows it in a ListView, and edits each
 * setting through dialogs or a toggle. onCreateView binds the navigation bar and list view.
 * onActivityReady then configures the bar and calls loadSettings, which parses each resource row
 * into a FidoLoginState and fills in its current value from SettingsStore. onClick uses a row's
 * section index (timeout) and item index (fidoType) to pick a single-choice time dialog, a numeric
 * input dialog or the background-sync toggle. The companion handlers save a choice and rebuild the
 * list through loadSettings.
 */
package app.settings

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import app.menu.ClickAction
import app.menu.ThemedAlertBuilder
import app.navigation.BaseViewFragment
import app.navigation.TabSelectListener
import app.navigation.TabTitleSpec
import app.store.SettingsStore
import app.webview2.ParamRunnable
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.datastore.ConstDefine
import kotlin.jvm.internal.Ref
import app.util3.DialogClickListener
import app.util3.FileLogger
import app.util3.PermissionChecker
import app.util3.NoOpListener as NoOpClickListener
import app.plugin.ContactsLoadCallback

/**
 * Serves as both the navigation bar's listener (back) and each row's click listener, which is set
 * on every adapter that loadSettings creates.
 */
class SyncSettingsFragment : BaseViewFragment(), TabSelectListener, View.OnClickListener {
    
    lateinit var navigationBar: NANavigationBar
    lateinit var listView: ListView
    
    /**
     * Stays null until the first loadSettings call, which then replaces it with a new list each
     * time. onClick returns early while it is null.
     */
    private var settingItems: ArrayList<FidoLoginState>? = null
    lateinit var settingAdapter: SettingAdapter
    /**
     * Set only while parsing the normal section's item 0. It becomes that row's label and is used
     * as the past-days dialog title.
     */
    private var dialogTitle: String? = null
    /**
     * Set only when the very first resource row is a section. It titles both sync-period dialogs.
     */
    private var sectionTitle: String? = null

    
    companion object {
        /**
         * Fallback index when a sync time is not in the resource array, so dialogs preselect the
         * first entry.
         */
        const val NO_POSITION = 0
        
        /**
         * Handles a choice in the sync-period dialog. It records the chosen index in the shared
         * IntRef, saves the matching time value and updates the row label. It then closes the
         * dialog and rebuilds the whole list, so the row's token is replaced by freshly loaded
         * data.
         */
        @JvmStatic
        fun onPeriodSyncChosen(
            i: Ref.IntRef,
            syncTimeArray: Ref.ObjectRef<IntArray>,
            settingsFragment: SyncSettingsFragment,
            fidoLoginState: FidoLoginState,
            dialogInterface: DialogInterface,
            selectedIndex: Int
        ) {
            i.element = selectedIndex
            val syncTime = syncTimeArray.element[selectedIndex]
            SettingsStore.setPeriodSyncTime(settingsFragment.viewController, syncTime)
            fidoLoginState.token = settingsFragment.syncTimeTitle(syncTime)
            settingsFragment.settingAdapter.notifyDataSetChanged()
            dialogInterface.dismiss()
            settingsFragment.loadSettings()
        }

        /**
         * Same sequence as onPeriodSyncChosen, except that the chosen value is saved with
         * setNormalSyncTime.
         */
        @JvmStatic
        fun onNormalSyncChosen(
            i: Ref.IntRef,
            syncTimeArray: Ref.ObjectRef<IntArray>,
            settingsFragment: SyncSettingsFragment,
            fidoLoginState: FidoLoginState,
            dialogInterface: DialogInterface,
            selectedIndex: Int
        ) {
            i.element = selectedIndex
            val syncTime = syncTimeArray.element[selectedIndex]
            SettingsStore.setNormalSyncTime(settingsFragment.viewController, syncTime)
            fidoLoginState.token = settingsFragment.syncTimeTitle(syncTime)
            settingsFragment.settingAdapter.notifyDataSetChanged()
            dialogInterface.dismiss()
            settingsFragment.loadSettings()
        }
    }

    
    private fun loadSettings() {
        val settingsList = parentResources.getStringArray(R.array.davserver_login_sync_settings)
        val syncTimeList = parentResources.getStringArray(R.array.davserver_sync_time_title)

        // Clears the old list before replacing it, so any adapter still holding it sees no stale
        // rows.
        settingItems?.clear()
        settingItems = null
        settingItems = ArrayList()

        // Each row has the form code:label:kind[:itemIndex[:message]]. Splitting with limit 0 and
        // dropping trailing empty parts means a trailing colon adds no field.
        val regex = Regex(":")
        // Starts at -1 so that the first section row raises it to 0 and items after it belong to
        // section 0.
        var sectionIndex = -1
        
        for (i in settingsList.indices) {
            val itemString = settingsList[i]
            val itemInfo = regex.split(itemString, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            
            val loginState = FidoLoginState()
            // The code must be numeric or toInt throws. Every row needs at least three fields, and
            // item rows need four.
            val code = itemInfo[0].toInt()
            
            loginState.userId = itemInfo[1]
            loginState.resultCode = code
            // Captured before the section check, so a section row stores the index of the
            // preceding section (-1 for the first one), while an item row stores the section it
            // belongs to.
            loginState.timeout = sectionIndex
            
            if ("section" == itemInfo[2]) {
                sectionIndex++
                loginState.fidoType = -1
                if (i == 0) {
                    sectionTitle = loginState.userId
                }
            } else if ("item" == itemInfo[2]) {
                val itemIndex = itemInfo[3].toInt()
                loginState.fidoType = itemIndex
                
                if (sectionIndex == ConstDefine.Sync.SECTION_SYNC_PEROID) {
                    // The !! throws if the store has no value. toInt throws if the stored value is
                    // not numeric.
                    val syncTimeFirst = SettingsStore.getPeriodSyncTime(viewController)!!.toInt()
                    val syncTimeSecond = SettingsStore.getPeriodSyncTimeSecond(viewController)!!.toInt()
                    
                    FileLogger.writeLog(31, "contactPeroidSync : $syncTimeFirst")
                    
                    // Only items 0 and 1 get a label. Any other item index in this section keeps a
                    // null token.
                    when (itemIndex) {
                        0 -> loginState.token = syncTimeTitle(syncTimeFirst)
                        1 -> loginState.token = syncTimeTitle(syncTimeSecond)
                    }
                } else if (sectionIndex == ConstDefine.Sync.SECTION_NORMAL) {
                    when (itemIndex) {
                        0 -> {
                            val normalPastDays = SettingsStore.getNormalPastDays(viewController)
                            // The resource string is a format pattern filled with the stored
                            // number of days.
                            val label = String.format(
                                getStringOrEmpty(R.string.davserver_past_days),
                                normalPastDays
                            )
                            loginState.token = label
                            dialogTitle = loginState.userId
                        }
                        1 -> {
                            loginState.isLoggedIn = SettingsStore.isBackgroundSyncEnabled(viewController)
                            // The toggle row uses isLoggedIn for its on/off state and shows no
                            // value text.
                            loginState.token = ""
                        }
                    }
                }
            }
            
            // A message is kept only when the row has a fifth field and its current value equals
            // the second sync-time title. For example, a period row showing syncTimeList[1] with
            // five fields gets field 4, while any other row gets an empty string.
            if (itemInfo.size > 4 && loginState.token == syncTimeList[1]) {
                loginState.message = itemInfo[4]
            } else {
                loginState.message = ""
            }
            
            settingItems?.add(loginState)
        }

        // A new adapter is built on every reload and registers this fragment as the row click
        // handler.
        settingAdapter = SettingAdapter(viewController, settingItems!!)
        settingAdapter.setItemClickListener(this)
        listView.adapter = settingAdapter
        settingAdapter.notifyDataSetChanged()
    }
    
    /**
     * 동기화 시간에 대한 인덱스를 반환한다.
     */
    private fun indexOfSyncTime(syncTime: Int): Int {
        // Linear search through the time values. For example, with values {-1, 30, 60}, 60 returns
        // 2 and 45 returns NO_POSITION.
        val syncTimeList = parentResources.getIntArray(R.array.davserver_sync_time)
        for (i in syncTimeList.indices) {
            if (syncTimeList[i] == syncTime) {
                return i
            }
        }
        return NO_POSITION
    }
    
    /**
     * 동기화 시간 의 타이틀 문자열을 가져온다.
     */
    private fun syncTimeTitle(syncTime: Int): String {
        // Relies on the value and title arrays being parallel: the title at index i names the
        // value at index i.
        val syncTimeList = parentResources.getIntArray(R.array.davserver_sync_time)
        val syncStringArray = parentResources.getStringArray(R.array.davserver_sync_time_title)
        
        // -1 maps straight to the first title without searching.
        if (syncTime == -1) {
            return syncStringArray[0]
        }
        
        // Any value not in the array also falls back to the first title.
        var title = syncStringArray[NO_POSITION]
        for (i in syncTimeList.indices) {
            if (syncTimeList[i] == syncTime) {
                title = syncStringArray[i]
                break
            }
        }
        
        return title
    }

    
    override fun onActivityReady() {
        // Called before the bar setup and list load.
        blockTouch()
        navigationBar.setTitle(getStringOrEmpty(R.string.davserver_sync_settings))
        navigationBar.leftIconProvider = TabTitleSpec(null, R.drawable.icon_back)
        // An empty spec for the right side, while the left shows a back icon.
        navigationBar.rightIconProvider = TabTitleSpec()
        navigationBar.navigationListener = this
        navigationBar.invalidate()
        // Needs listView, which onCreateView must have bound first.
        loadSettings()
    }

    override fun onTabSelected(tabIndex: Int) {
        // Every tab index, including the left back icon, acts as back navigation.
        viewController.onBackPressed()
    }

    override fun onClick(view: View) {
        // The row view's tag must hold its numeric position, or valueOf throws. A position outside
        // the list makes get throw.
        val position = Integer.valueOf(view.tag.toString())
        val selectedItem = settingItems?.get(position) ?: return

        FileLogger.writeLog(31, "onClick position : $position")
        FileLogger.writeLog(31, "onClick settingListItem.getItemTypeID() : ${selectedItem.resultCode}")
        FileLogger.writeLog(31, "onClick settingListItem.getSectionIndex() : ${selectedItem.timeout}")
        FileLogger.writeLog(31, "onClick settingListItem.getItemIndex() : ${selectedItem.fidoType}")

        // The selected index and time array are wrapped in Ref holders so the dialog listener can
        // share and update them.
        val i = Ref.IntRef()
        val syncTimeArray = Ref.ObjectRef<IntArray>()
        
        syncTimeArray.element = parentResources.getIntArray(R.array.davserver_sync_time)
        val syncTimeTitleArray = parentResources.getStringArray(R.array.davserver_sync_time_title)
        
        // Both period times are read, with !!, on every click, even for normal-section rows.
        val syncTime = SettingsStore.getPeriodSyncTime(viewController)!!.toInt()
        val syncTimeSecond = SettingsStore.getPeriodSyncTimeSecond(viewController)!!.toInt()
        
        val section = selectedItem.timeout
        if (section == ConstDefine.Sync.SECTION_SYNC_PEROID) {
            when (selectedItem.fidoType) {
                0 -> {
                    // Preselects the current first period time, or entry 0 if that time is not
                    // listed.
                    i.element = indexOfSyncTime(syncTime)
                    val builder = ThemedAlertBuilder(viewController)
                    builder.setIcon(R.drawable.pop_setup)
                    builder.setTitle(sectionTitle)
                    builder.setSingleChoiceItems(
                        syncTimeTitleArray,
                        i.element,
                        SettingDialogClickListener(i, syncTimeArray, this, selectedItem, 0)
                    )
                    builder.setNegativeButton(getStringOrEmpty(R.string.Cancel), NoOpClickListener)
                    builder.create().show()
                }
                1 -> {
                    // Same dialog as item 0, but driven by the second period time and listener
                    // mode 1.
                    i.element = indexOfSyncTime(syncTimeSecond)
                    val builder = ThemedAlertBuilder(viewController)
                    builder.setIcon(R.drawable.pop_setup)
                    builder.setTitle(sectionTitle)
                    builder.setSingleChoiceItems(
                        syncTimeTitleArray,
                        i.element,
                        SettingDialogClickListener(i, syncTimeArray, this, selectedItem, 1)
                    )
                    builder.setNegativeButton(getStringOrEmpty(R.string.Cancel), ContactsLoadCallback.cancelListener)
                    builder.create().show()
                }
            }
        } else if (section == ConstDefine.Sync.SECTION_NORMAL) {
            when (selectedItem.fidoType) {
                0 -> {
                    // A numeric field prefilled with the stored past days. The post call runs
                    // ParamRunnable only after the field is attached to its window.
                    val people = EditText(viewController)
                    val lp = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                    // For example, at density 2.0 the left margin is 10 * 2.0 + 0.5 = 20.5,
                    // truncated to 20 pixels.
                    lp.setMargins((10 * viewController.resources.displayMetrics.density + 0.5f).toInt(), 0, 0, 0)
                    people.imeOptions = 8192
                    people.layoutParams = lp
                    people.inputType = InputType.TYPE_CLASS_NUMBER
                    people.setText(SettingsStore.getNormalPastDays(viewController).toString())
                    people.post(ParamRunnable(this, people))

                    val builder = ThemedAlertBuilder(viewController)
                    builder.setIcon(R.drawable.pop_setup)
                    builder.setTitle(dialogTitle)
                    builder.setView(people)
                    // ClickAction receives the field, the fragment and the row, so it can read the
                    // entered text when OK is pressed.
                    builder.setPositiveButton(
                        getStringOrEmpty(R.string.Ok),
                        ClickAction(people, this, selectedItem)
                    )
                    builder.setNegativeButton(
                        getStringOrEmpty(R.string.Cancel),
                        DialogClickListener(this, people)
                    )
                    builder.create().show()
                }
                1 -> {
                    // The toggle is applied and saved only when checkBackgroundRestriction returns
                    // true.
                    val newState = !selectedItem.isLoggedIn
                    if (PermissionChecker.checkBackgroundRestriction(viewController)) {
                        selectedItem.isLoggedIn = newState
                        SettingsStore.setBackgroundSyncEnabled(viewController, newState)
                        settingAdapter.notifyDataSetChanged()
                    } else {
                        // Otherwise this app's background-data-restriction system screen is opened
                        // and a centered toast is shown. The row keeps its old state, so the user
                        // has to tap again after returning.
                        val intent = Intent()
                        intent.action = Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS
                        intent.data = Uri.parse("package:" + viewController.packageName)
                        startActivity(intent)
                        
                        val toast = Toast.makeText(
                            viewController,
                            getStringOrEmpty(R.string.davserver_request_datasaver_setting_msg),
                            Toast.LENGTH_SHORT
                        )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                }
            }
        }
    }

    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without attaching to the container, as onCreateView must return the view
        // unattached.
        val rootView = inflater.inflate(R.layout.content_setting_list, container, false)

        // Both lateinit views are assigned here. onActivityReady and loadSettings would throw if
        // they ran before this.
        navigationBar = rootView.findViewById(R.id.setting_navigation_bar)
        listView = rootView.findViewById(R.id.setting_listview)

        return rootView
    }

}
