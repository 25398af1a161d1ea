/*
 * Decides whether push alerts fall in a do-not-disturb period, and keeps a silent-mode
 * notification and one JobScheduler job in step with that period. Every check reads its settings
 * from NAProperties: the do-not-disturb switch, a start and end time as HHmm strings, a weekday
 * bitmask, and a cached holiday result that fetchHolidays stores for today's yyMMdd date.
 * isQuietTime answers the question once. reschedule applies the same rules, shows or clears the
 * notification through PushNotificationHelper, and books job 100 for BackgroundService at the next
 * boundary: midnight, or the end or start of the quiet window. The job can then call reschedule
 * again.
 */
package app.push

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.text.TextUtils
import app.api.BaseResponseListener
import app.api.GatewayApi
import app.api.ResponseInfo2
import app.util3.FileLogger
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.gwoneui.push.BackgroundService
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object PushScheduler {

    /** 현재 방해금지 시간대인지 여부 */
    @JvmStatic
    fun isQuietTime(): Boolean {
        NAProperties.shared
        val enabled = NAProperties.doNotDisturbMode
        if (!enabled) {
            FileLogger.log(31, ">>> 방해금지 모드가 미설정 상태로 일반 알림을 허용한다.")
            return false
        }
        val cal = Calendar.getInstance()
        // A holiday or a blocked weekday makes the whole day quiet, whatever the start and end
        // times are.
        if (isHoliday()) return true
        if (isWeekdayBlocked(cal.get(Calendar.DAY_OF_WEEK))) return true
        val nowHhmm = SimpleDateFormat("HHmm").format(cal.time)
        val start = NAProperties.startDate
        val end = NAProperties.endDate
        val nowNum = parseIntSafe(nowHhmm)
        val startNum = parseIntSafe(start)
        val endNum = parseIntSafe(end)
        // If start is before end, the window lies within one day. Otherwise it wraps past
        // midnight: with start 2200 and end 0700, now 1200 gives 1200 >= 700 && 1200 < 2200, so
        // alerts are allowed. If start equals end, this branch can never be normal, so every time
        // counts as quiet.
        val isNormal = if (startNum < endNum) {
            nowNum < startNum || nowNum >= endNum
        } else {
            nowNum >= endNum && nowNum < startNum
        }
        return if (isNormal) {
            FileLogger.log(31, ">>> 일반 알림을 허용한다.")
            false
        } else {
            true
        }
    }

    /** 오늘이 휴일인지 */
    private fun isHoliday(): Boolean {
        // This only holds after fetchHolidays has stored today's date and a result code of "0".
        // After a failed fetch the result is empty, so the day is not treated as a holiday.
        val holiday = NAProperties.holidaySetting
        val today = getTodayDate()
        val holidayDate = NAProperties.holidayDate
        val resultData = NAProperties.holidayResultData
        return holiday &&
            !TextUtils.isEmpty(holidayDate) &&
            holidayDate == today &&
            !TextUtils.isEmpty(resultData) &&
            resultData == "0"
    }

    /**
     * @param todayOneBased Calendar.DAY_OF_WEEK 값 (일=1 … 토=7)
     */
    private fun isWeekdayBlocked(todayOneBased: Int): Boolean {
        val weekSetting = NAProperties.weekDaySettingData
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Sunday tests bit 1 and Saturday
        // tests bit 64. A setting of 65 blocks Sunday and Saturday.
        return weekSetting > 0 && (WEEK_BITS[todayOneBased - 1] and weekSetting) > 0
    }

    /** 오늘 날짜(yyMMdd) */
    @JvmStatic
    fun getTodayDate(): String = SimpleDateFormat("yyMMdd").format(Calendar.getInstance().time)

    /** 주간 비트가 set된 요일 이름을 "일, 월" 처럼 쉼표로 이어서 */
    @JvmStatic
    fun getWeekdayNames(context: Context, weekSetting: Int): String {
        val bits = WEEK_BITS.size
        val names = ArrayList<String>()
        for (w in 0 until bits) {
            if ((WEEK_BITS[w] and weekSetting) >= 1) {
                names.add(context.getString(WEEK_NAME_IDS[w]))
            }
        }
        val sb = StringBuilder()
        for (n in names) sb.append(", ").append(n)
        val out = sb.toString()
        // Each name is added as ", name", so the first two characters are dropped. An empty mask
        // gives an empty string.
        return if (!TextUtils.isEmpty(out)) out.substring(2) else out
    }

    /** 현재 시각(HHmm)에서 toHhmm 까지 남은 초 (지났으면 다음 날 기준) */
    private fun secondsUntil(now: String, toHhmm: String): Long {
        val sdf = SimpleDateFormat("ddHHmm")
        try {
            val nowNum = parseIntSafe(now)
            val toNum = parseIntSafe(toHhmm)
            val pa: String
            val pb: String
            // When the target time is not later than now, it is placed on day 02, so the wait runs
            // into the next day. With now 2330 and target 0700 the gap is 7.5 hours, or 27000
            // seconds. Equal times give a full 86400 seconds.
            if (nowNum < toNum) {
                pa = "01" + now
                pb = "01" + toHhmm
            } else {
                pa = "01" + now
                pb = "02" + toHhmm
            }
            val da = sdf.parse(pa)
            val db = sdf.parse(pb)
            val curr: Long
            val next: Long
            // The operands are swapped in the next-day case, but abs makes the order irrelevant to
            // the result.
            if (nowNum < toNum) {
                curr = da.time
                next = db.time
            } else {
                curr = db.time
                next = da.time
            }
            return abs((next - curr) / 1000)
        } catch (e: Exception) {
            FileLogger.log(31, e.toString())
            // A parse failure gives 0, which makes the caller's latency zero or negative.
            return 0
        }
    }

    /** hhmm 숫자 문자열을 AM/PM 표기로 */
    @JvmStatic
    fun formatTimeAmPm(hhmm: String): String {
        // Input is expected as HHmm digits. Text shorter than two characters makes substring throw
        // and gives "". Non-numeric parts become 0 through parseIntSafe.
        if (TextUtils.isEmpty(hhmm)) return "AM 12:00"
        return try {
            val h = parseIntSafe(hhmm.substring(0, 2))
            val mi = parseIntSafe(hhmm.substring(2))
            // Locale.ENGLISH keeps the AM/PM markers in English whatever the device language, so
            // "1330" gives "PM 01:30".
            val fmt = SimpleDateFormat("a hh:mm", Locale.ENGLISH)
            val cal = Calendar.getInstance()
            cal.clear()
            cal.set(Calendar.HOUR_OF_DAY, h)
            cal.set(Calendar.MINUTE, mi)
            fmt.format(cal.time)
        } catch (_: Exception) { "" }
    }

    /** 휴일 정보 조회 요청 */
    @JvmStatic
    fun fetchHolidays(job: () -> Unit) {
        val gw = NAProperties.gwDomain
        val cmp = NAProperties.cmpId
        val emp = NAProperties.empId
        val today = getTodayDate()
        val current = SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().time)
        GatewayApi.requestHolidayInfoList(gw, cmp, emp, current, object : BaseResponseListener() {
            override fun onFailure(t: ResponseInfo2) {
                NAProperties.shared
                // Both outcomes stamp today's date, so isHoliday compares against a fresh result.
                // job runs after either outcome.
                NAProperties.holidayDate = today
                NAProperties.shared
                NAProperties.holidayResultData = ""
                job()
            }

            override fun onSuccess(t: ResponseInfo2) {
                NAProperties.shared
                NAProperties.holidayDate = today
                NAProperties.shared
                NAProperties.holidayResultData = t.resultCode ?: ""
                job()
            }
        })
    }

    /** JobScheduler에 언제 실행할지 등록 */
    private fun scheduleJob(context: Context, scheduler: JobScheduler, latencySeconds: Long) {
        val compName = ComponentName(context, BackgroundService::class.java)
        val cal = Calendar.getInstance()
        cal.add(Calendar.SECOND, latencySeconds.toInt())
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        FileLogger.log(31, "[ ${latencySeconds / 60} ] 분 후  [ ${sdf.format(cal.time)} ] 에 스케줄러를 실행합니다. ")
        // Job id 100 matches the cancel in reschedule, so at most one such job is pending. The
        // deadline 5 seconds after the latency makes the job run close to the target time, and
        // setPersisted keeps it across reboots.
        val jobInfo = JobInfo.Builder(100, compName)
            .setMinimumLatency(TimeUnit.SECONDS.toMillis(latencySeconds))
            .setOverrideDeadline(TimeUnit.SECONDS.toMillis(latencySeconds + 5))
            .setPersisted(true)
            .build()
        scheduler.schedule(jobInfo)
    }

    /** 방해금지 설정에 맞춰 무음 알림 상태를 갱신하고 다음 실행을 예약 */
    @JvmStatic
    fun reschedule(context: Context) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
        val helper = PushNotificationHelper.getInstance(context)
        if (scheduler == null) return
        // Any earlier booking is dropped before the state is worked out again.
        scheduler.cancel(100)

        val cal = Calendar.getInstance()
        NAProperties.shared
        var active = NAProperties.doNotDisturbMode
        // Both do-not-disturb and pushEnable must be on. Otherwise the silent notification is
        // cleared and no job is booked.
        if (active) {
            NAProperties.shared
            active = NAProperties.pushEnable
        }
        if (!active) {
            helper.cancelSilentNotification()
            return
        }

        val nowHhmm = SimpleDateFormat("HHmm").format(Calendar.getInstance().time)
        NAProperties.shared
        val start = NAProperties.startDate
        NAProperties.shared
        val end = NAProperties.endDate
        val sec = cal.get(Calendar.SECOND)

        if (isHoliday()) {
            helper.showSilentSettingNotification()
            // Subtracting the current second lands the job on the minute boundary. At 23:30:20,
            // secondsUntil gives 1800, and 1780 seconds later is 00:00:00. Because secondsUntil
            // returns at least 60 on success, the latency stays at least 1 second.
            val latency = secondsUntil(nowHhmm, "0000") - sec
            scheduleJob(context, scheduler, latency)
            return
        }
        if (isWeekdayBlocked(cal.get(Calendar.DAY_OF_WEEK))) {
            helper.showSilentSettingNotification()
            val latency = secondsUntil(nowHhmm, "0000") - sec
            scheduleJob(context, scheduler, latency)
            return
        }
        val nowNum = parseIntSafe(nowHhmm)
        val startNum = parseIntSafe(start)
        val endNum = parseIntSafe(end)

        // This is the inverse of the isNormal test in isQuietTime, so the two methods agree,
        // including the case where start equals end.
        val isQuiet = if (startNum < endNum) {
            nowNum >= startNum && nowNum < endNum
        } else {
            nowNum < endNum || nowNum >= startNum
        }
        // While quiet, the next run is booked for the end of the window; otherwise it is booked
        // for the next start.
        val latency = if (isQuiet) {
            helper.showSilentSettingNotification()
            secondsUntil(nowHhmm, end) - sec
        } else {
            helper.cancelSilentNotification()
            secondsUntil(nowHhmm, start) - sec
        }
        scheduleJob(context, scheduler, latency)
    }

    /**
     * Empty or non-numeric text becomes 0, so a missing start or end time acts as 0000.
     */
    private fun parseIntSafe(s: String): Int =
        try {
            s.toInt()
        } catch (_: Exception) {
            0
        }

    /** 요일별(일 … 토) bit 배열 */
    fun getWeekBits(): IntArray = WEEK_BITS

    /** 방해금지 HHmm 문자열을 시·분으로 */
    fun parseHhmm(hhmm: String): HourMinute {
        // "0730" gives hour 7, minute 30. Text shorter than two characters fails in substring and
        // gives 0:00.
        if (TextUtils.isEmpty(hhmm)) return HourMinute(0, 0)
        return try {
            HourMinute(
                parseIntSafe(hhmm.substring(0, 2)),
                parseIntSafe(hhmm.substring(2)),
            )
        } catch (_: Exception) {
            HourMinute(0, 0)
        }
    }

    /**
     * Index i is the bit for DAY_OF_WEEK i+1, and WEEK_NAME_IDS must follow the same Sunday-first
     * order. getWeekBits hands out this same array.
     */
    private val WEEK_BITS = intArrayOf(1, 2, 4, 8, 16, 32, 64)
    private val WEEK_NAME_IDS = intArrayOf(
        R.string.config_sunday,
        R.string.config_monday,
        R.string.config_tuesday,
        R.string.config_wednesday,
        R.string.config_thursday,
        R.string.config_friday,
        R.string.config_saturday,
    )

    class HourMinute(val hour: Int, val minute: Int)
}
