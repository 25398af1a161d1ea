/*
 * Shows the do-not-disturb settings as a list, writes each change to NAProperties.shared and asks
 * PushScheduler to rebuild its schedule. onCreateView binds the navigation bar and list view.
 * onActivityReady then wires the adapter and fills it through updateUI, which rebuilds the rows
 * from the stored mode and holiday flags on every call. Switch and checkbox changes come back
 * through onCheckedChanged, keyed by the view's Int tag. Taps on the start or end time fields open
 * a TimePickerDialog that starts at the stored value.
 */
package app.settings

import android.app.TimePickerDialog
import android.app.job.JobScheduler
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import app.navigation.BaseViewFragment
import app.navigation.TabSelectListener
import app.navigation.TabTitleSpec
import app.push.PushNotificationHelper
import app.push.PushScheduler
import app.util3.FileLogger
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.components.NANavigationBar
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.datastore.SettingItemType

class DoNotDisturbFragment : BaseViewFragment(), TabSelectListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    companion object {
        const val DEFAULT_FLAG = 0
    }

    lateinit var navgationBar: NANavigationBar
    lateinit var listView: ListView

    /**
     * Rows shown by settingAdapter, which receives this list in onActivityReady; updateUI clears
     * and refills it on each call and then notifies the adapter.
     */
    private val items = ArrayList<app.settings.SettingItem>()
    lateinit var settingAdapter: SettingAdapter

    override fun onActivityReady() {
        initBaseView()
        navgationBar.setTitle(getLocalizedString(R.string.do_not_disturb_mode_setting_title))

        navgationBar.leftIconProvider = TabTitleSpec(iconRes = R.drawable.icon_back)
        navgationBar.rightIconProvider = TabTitleSpec()
        // onTabSelected ignores the index, so any tab event from the bar leaves the screen.
        navgationBar.navigationListener = this
        navgationBar.invalidate()

        // The adapter has to be set before updateUI runs, because updateUI calls
        // notifyDataSetChanged on the lateinit settingAdapter and would throw if it were still
        // unset.
        settingAdapter = SettingAdapter(context, items)
        settingAdapter.setItemClickListener(this)
        settingAdapter.checkedChangeListener = this
        listView.adapter = settingAdapter


        updateUI()
        // The list is built once from the stored flags right away and rebuilt again when
        // fetchHolidays calls back.
        PushScheduler.fetchHolidays { updateUI() }
    }

    fun updateUI() {
        FileLogger.writeLog(31, "updateUI()")
        // A detached fragment returns early, so the list and adapter are left untouched once it
        // has left the screen.
        if (isDetached) return;
        items.clear()
        val noDisturbSetting = NAProperties.shared.doNotDisturbMode
        val isHolidaySetting = NAProperties.shared.holidaySetting

        // The on/off switch is always the first row, so the list holds one row with the mode off
        // and four rows with it on.
        items.add(app.settings.SettingItem(R.id.do_not_disturb_mode_on_off, SettingItemType.switch_, titleString = getLocalizedString(R.string.config_no_disturbance), subString = getLocalizedString(R.string.config_no_disturbance_description), isChecked = noDisturbSetting))

        if (noDisturbSetting) {
            items.add(app.settings.SettingItem(R.id.do_not_disturb_mode_time, SettingItemType.custom, titleString = getLocalizedString(R.string.config_time_setting), layoutResId = R.layout.list_item_setting_time))
            items.add(app.settings.SettingItem(R.id.do_not_disturb_mode_day, SettingItemType.custom, titleString = getLocalizedString(R.string.config_day_setting), layoutResId = R.layout.list_item_setting_day))
            items.add(app.settings.SettingItem(R.id.do_not_disturb_mode_holiday, SettingItemType.switch_, titleString = getLocalizedString(R.string.config_holiday_setting), subString = getLocalizedString(R.string.config_holiday_description), isChecked = isHolidaySetting))
        }

        settingAdapter.notifyDataSetChanged()

    }


    override fun onTabSelected(index: Int) {
        parantVC.onBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.content_setting_list, container, false)
        navgationBar = view.findViewById(R.id.setting_navigation_bar)
        listView = view.findViewById(R.id.setting_listview)
        return view
    }


    /**
     * List switches and weekday checkboxes both report here, and the view's tag holds the resource
     * id that picks the branch. A null view, or a tag that is not an Int, is ignored.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        FileLogger.writeLog(31, "onCheckedChanged isChecked = $isChecked")
        if (buttonView == null) return
        when (val id = buttonView.tag) {
            is Int -> {
                when (id) {
                    R.id.ck_config_push_day0, R.id.ck_config_push_day1, R.id.ck_config_push_day2, R.id.ck_config_push_day3, R.id.ck_config_push_day4, R.id.ck_config_push_day5, R.id.ck_config_push_day6 -> {
                        FileLogger.writeLog(31, "checked day")
                        // each weekday checkbox maps to one bit of the stored day mask
                        val day = when (id) {
                            // For example, ck_config_push_day3 gives 1 shl 3 = 8, and
                            // setWeekDaySettingData receives that single bit together with the new
                            // checked state.
                            R.id.ck_config_push_day0 -> 1 shl 0
                            R.id.ck_config_push_day1 -> 1 shl 1
                            R.id.ck_config_push_day2 -> 1 shl 2
                            R.id.ck_config_push_day3 -> 1 shl 3
                            R.id.ck_config_push_day4 -> 1 shl 4
                            R.id.ck_config_push_day5 -> 1 shl 5
                            R.id.ck_config_push_day6 -> 1 shl 6
                            else -> 0
                        }
                        NAProperties.shared.setWeekDaySettingData(day, isChecked)
                        // Every weekday change is followed by a reschedule, so the schedule is
                        // rebuilt after the mask has been updated.
                        PushScheduler.reschedule(parantVC.applicationContext)
                    }
                    R.id.do_not_disturb_mode_on_off -> {
                        FileLogger.writeLog(31, "checked setting")
                        // The mode must be stored before updateUI, which reads it back to decide
                        // whether the extra rows are shown.
                        NAProperties.shared.doNotDisturbMode = isChecked
                        updateUI()
                        // Turning the mode on rebuilds the schedule. Turning it off does not
                        // reschedule; it cancels the JobScheduler job with id 100 and the silent
                        // notification.
                        if (isChecked) {
                            PushScheduler.reschedule(parantVC.applicationContext)
                        } else {
                            val context = parantVC.applicationContext
                            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                            scheduler.cancel(100)
                            PushNotificationHelper.getInstance(context).cancelSilentNotification()
                        }
                    }
                    R.id.do_not_disturb_mode_holiday -> {
                        FileLogger.writeLog(31, "checked holiday")
                        NAProperties.shared.holidaySetting = isChecked

                        if (isChecked) {
                            // With holidays enabled, the reschedule runs inside the fetchHolidays
                            // callback, so it happens only after that call completes. Disabling
                            // reschedules at once.
                            PushScheduler.fetchHolidays { PushScheduler.reschedule(parantVC.applicationContext) }
                        } else {
                            PushScheduler.reschedule(parantVC.applicationContext)
                        }
                    }
                }
            }
        }
    }

    override fun onClick(v: View?) {
        // Only the four start and end views open a picker, with the title and time view of each
        // pair acting alike; other views do nothing.
        if (v?.id == R.id.tv_config_push_start_title || v?.id == R.id.tv_config_push_start_time || v?.id == R.id.tv_config_push_end_title || v?.id == R.id.tv_config_push_end_time) {
            val customTitle: View = View.inflate(parantVC, R.layout.timepicker_title, null)
            val title = customTitle.findViewById<TextView>(R.id.picker_title)

            val timePickerDialog = if (v!!.id == R.id.tv_config_push_start_title || v.id == R.id.tv_config_push_start_time) {
                // parseHhmm splits the stored start value into hour and minute, so the picker
                // opens at the current setting.
                val data = PushScheduler.parseHhmm(NAProperties.shared.startDate)
                title.setText(R.string.config_start)
                // The last argument, false, asks for a 12-hour picker rather than a 24-hour one.
                TimePickerDialog(parantVC, R.style.CompatDialogTheme, startTimeListener, data.hour, data.minute, false)
            } else {
                val data = PushScheduler.parseHhmm(NAProperties.shared.endDate)
                title.setText(R.string.config_end)
                TimePickerDialog(parantVC, R.style.CompatDialogTheme, endTimeListener, data.hour, data.minute, false)
            }

            timePickerDialog.setCustomTitle(customTitle)
            // The dialog itself is given as the button listener, so its own onClick handles both
            // buttons: OK passes the chosen time to the matching listener, and Cancel just closes
            // the dialog.
            timePickerDialog.setButton(TimePickerDialog.BUTTON_POSITIVE, getLocalizedString(R.string.Ok), timePickerDialog)
            timePickerDialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, getLocalizedString(R.string.Cancel), timePickerDialog)
            timePickerDialog.show()
        }
    }

    /**
     * Both listeners are built when the fragment is constructed, so they are set before any click
     * can reach onClick. The start and end listeners differ only in the second argument: 0 for
     * start, 1 for end.
     */
    private val startTimeListener: TimePickerDialog.OnTimeSetListener = DisturbanceTimeListener(this, 0)
    private val endTimeListener: TimePickerDialog.OnTimeSetListener = DisturbanceTimeListener(this, 1)
}
