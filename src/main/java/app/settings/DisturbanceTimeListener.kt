/*
 * Receives the time picked in a TimePickerDialog and stores it as the do-not-disturb start or end
 * time, refusing a value equal to the other bound. On a change it reschedules push delivery and
 * refreshes the fragment's settings list.
 */
package app.settings

import android.app.TimePickerDialog
import android.widget.TimePicker
import android.widget.Toast
import app.push.PushScheduler
import app.util3.FileLogger
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.NAProperties

class DisturbanceTimeListener : TimePickerDialog.OnTimeSetListener {

    private val owner: DoNotDisturbFragment
    private val mode: Int

    constructor(owner: DoNotDisturbFragment, mode: Int) {
        this.owner = owner
        this.mode = mode
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        // mode 0 sets the start time, any other mode the end time
        if (mode == 0) {
            FileLogger.writeLog(31, "startTimeListener onTimeSet()")
            FileLogger.writeLog(31, ">>> hourOfDay = " + hourOfDay + " , minute = " + minute)

            // Formats the time as four-digit HHmm, so 9:05 gives "0905", the same form this
            // listener stores for endDate.
            val startDate = String.format("%02d%02d", hourOfDay, minute)
            // A zero-length window is refused with a long toast and nothing is saved, e.g. a start
            // of 2200 when the end is already 2200.
            if (startDate == NAProperties.shared.endDate) {
                Toast.makeText(owner.viewController, R.string.error_no_disturbance_time_setting, Toast.LENGTH_LONG).show()
            } else {
                NAProperties.shared.startDate = startDate
                PushScheduler.reschedule(owner.viewController.applicationContext)
                owner.settingAdapter.notifyDataSetChanged()
            }
        } else {
            FileLogger.writeLog(31, "startTimeListener onTimeSet()")
            FileLogger.writeLog(31, ">>> hourOfDay = " + hourOfDay + " , minute = " + minute)

            val endDate = String.format("%02d%02d", hourOfDay, minute)
            // Mirrors the start branch: an end equal to the stored start is refused.
            if (endDate == NAProperties.shared.startDate) {
                Toast.makeText(owner.viewController, R.string.error_no_disturbance_time_setting, Toast.LENGTH_LONG).show()
            } else {
                NAProperties.shared.endDate = endDate
                PushScheduler.reschedule(owner.viewController.applicationContext)
                owner.settingAdapter.notifyDataSetChanged()
            }
        }
    }

}
