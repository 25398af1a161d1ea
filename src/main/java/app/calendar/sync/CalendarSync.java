/*
 * Synchronizes one account's calendars and events between the device calendar store, reached
 * through CalendarDatabase, and a remote calendar server, reached through CaldavClient. runSync is
 * the entry point: it resets the per-run lists and maps, mirrors the server's calendar list
 * locally, and loads server and local events for a window from syncDays ago to one year ahead.
 * upSync sorts local changes into remote create, update and delete lists and indexes local events
 * by server event id. downSync then uses that index to find server-side additions, changes and
 * removals, and prepareRecurringExceptions queues changed recurring series. All remote lists are
 * pushed to the server before the server-side changes are written to the local store.
 */
package app.calendar.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.provider.CalendarContract;
import android.util.Log;

import app.caldav.AuthException;
import app.caldav.CaldavClient;
import app.caldav.SyncPreferences;
import app.push.PushNotificationHelper;
import common.util.CommonUtils;
import contacts.CalendarDatabase;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import app.util3.CommonUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarSync {
    private static final String TAG = "CalendarSyncService";

    /**
     * Local events that carry a non-empty SYNC_DATA2, keyed by that value, which holds the server
     * event id; upSync fills this map and downSync reads it, so upSync must run first.
     */
    private Map<String, JSONObject> localEventsBySyncId = new HashMap<>();
    /**
     * Every local event in the sync window, keyed by its SYNC_DATA2 string; runSync rebuilds it on
     * each run.
     */
    private Map<String, JSONObject> dbEventsBySyncId = new HashMap<>();
    /**
     * Local calendars keyed by CAL_SYNC1, which syncCalendars compares against the server's
     * calendarID.
     */
    Map<String, JSONObject> localCalendarsBySyncId = new HashMap<>();
    /**
     * Server calendars keyed by calendarID; syncCalendars uses it to find local calendars that no
     * longer exist on the server.
     */
    Map<String, JSONObject> serverCalendarsById = new HashMap<>();
    /**
     * Ids of all server events seen by downSync; a local event whose id is missing here has
     * disappeared from the server.
     */
    private List<String> serverEventIds =  new ArrayList<>();

    private AccountManager accountManager;
    private Context context;
    private Account account;
    private CaldavClient caldavClient;
    private CalendarDatabase calendarDatabase;

    /**
     * The three remote lists hold local events still to be sent to the server; upSync, downSync
     * and prepareRecurringExceptions add to them, and runSync sends them in create, update, delete
     * order.
     */
    private JSONArray remoteCreateList;
    private JSONArray remoteUpdateList;
    private JSONArray remoteDeleteList;
    /**
     * The three pending lists hold changes found on the server that still have to be written to
     * the local store after the server writes finish.
     */
    private JSONArray pendingCreates;
    private JSONArray pendingUpdates;
    private JSONArray pendingDeletes;
    /**
     * Local events with an RRULE, collected by upSync so that prepareRecurringExceptions can check
     * their exception rows.
     */
    private JSONArray recurringEvents;

    /**
     * Calendar lists as fetched in runSync; serverCalendars also drives fetchServerEvents, and
     * each entry supplies the syncToken copied onto its events.
     */
    private JSONArray localCalendars;
    private JSONArray serverCalendars;

    public CalendarSync(Context context, AccountManager accountManager, Account account) {

        this.context = context;
        this.calendarDatabase = new CalendarDatabase(context);

        this.accountManager = accountManager;
        this.account = account;

        // The server endpoint comes from the account's user data under "protocol", "url" and
        // "port", so these must be stored on the account before this object is built.
        this.caldavClient = CaldavClient.create(
                accountManager.getUserData(account, "protocol"),
                accountManager.getUserData(account, "url"),
                accountManager.getUserData(account, "port"));

        // The log dump goes to the app's private files directory; FileWriter opens without append,
        // so each construction replaces the previous dump.
        String destinationFile = context.getFilesDir().getPath() +  File.separator + "naonSyncAdapter.txt";

            // "-d" makes logcat print the current buffer and exit, so the readLine loop below ends
            // when the output ends; "*:V" selects every tag at verbose level and above.
            String cmd = "logcat -d *:V";
            Log.d(TAG, "command: " + cmd);

            Process process = null;
            try {
                process = Runtime.getRuntime().exec(cmd);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                File file;
                FileWriter fileWriter = null;
                try {
                    file = new File(destinationFile);
                    // createNewFile only creates the file if it is missing; the FileWriter that
                    // follows truncates an existing file either way.
                    file.createNewFile();
                    fileWriter = new FileWriter(file);
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        fileWriter.write(line + "\n");
                    }
                    fileWriter.flush();
                    fileWriter.close();

                }catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // This second close covers the path where writing threw before the close
                        // in the try block; closing an already closed writer has no further
                        // effect.
                        if (fileWriter != null) fileWriter.close();
                    } catch (IOException ignored) {
                    }
                    try {
                        bufferedReader.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The logcat process is destroyed on every path, including when exec or reading
                // fails.
                if (process != null) process.destroy();
            }

    }

    // 로컬 달력과 서버 달력 동기화
    private void syncCalendars() throws JSONException {
        // Each server calendar is matched to a local one through CAL_SYNC1 equal to calendarID:
        // unmatched ones are added, and matched ones are updated in place using the local row's
        // _ID. Both maps must already be built, which runSync does just before calling this.
        for (int iCalendar = 0; iCalendar < this.serverCalendars.length(); iCalendar++) {
            JSONObject serverCalendar = this.serverCalendars.getJSONObject(iCalendar);

            if (!this.localCalendarsBySyncId.containsKey(serverCalendar.getString("calendarID"))) {
                this.calendarDatabase.addCalendar(this.account, serverCalendar);
            } else {
                JSONObject localCalendar = this.localCalendarsBySyncId.get(serverCalendar.getString("calendarID"));
                this.calendarDatabase.updateCalendar(this.account, serverCalendar, localCalendar.getInt(CalendarContract.Calendars._ID));
            }
        }

        // A local calendar is removed when its CAL_SYNC1 matches no server calendarID, so
        // calendars deleted on the server disappear locally too.
        for (int iCalendar = 0; iCalendar < this.localCalendars.length(); iCalendar++) {
            JSONObject localCalendar = this.localCalendars.getJSONObject(iCalendar);

            if (!this.serverCalendarsById.containsKey(localCalendar.getString(CalendarContract.Calendars.CAL_SYNC1))) {
                this.calendarDatabase.removeCalendar(this.account, localCalendar);
            }
        }
    }

    // 서버 일정 추가
    private void createEventsOnServer(JSONArray events2Create) throws UnsupportedEncodingException, JSONException {
        // Each local event is converted to the server's JSON form under a new random id, sent on
        // its own, and then read back to get its etag. The etag goes into SYNC_DATA1 and the new
        // id into SYNC_DATA2, and updateSyncInfo stores both, so the next run can match the event
        // by id instead of creating it again.
        Log.d(TAG, "createEventOnServer beginning");

        for (int i = 0; i < events2Create.length(); i++) {
            List<String> eventIds = new ArrayList<>();
            List<String> eventIds2 = new ArrayList<>();
            JSONObject local_event = events2Create.getJSONObject(i);
            String exdate;
            if (!local_event.isNull(CalendarContract.Events.EXDATE)) {
                exdate = local_event.getString(CalendarContract.Events.EXDATE);
            }

            JSONObject event = new JSONObject();
            // SYNC_DATA3 holds the id of the server calendar the event belongs to.
            event.put("calendarID", local_event.getString(CalendarContract.Events.SYNC_DATA3));
            event.put("eventID", UUID.randomUUID());
            event.put("summary", !local_event.isNull(CalendarContract.Events.TITLE) ? local_event.getString(CalendarContract.Events.TITLE) : "");
            event.put("location", local_event.getString(CalendarContract.Events.EVENT_LOCATION));
            event.put("description", !local_event.isNull(CalendarContract.Events.DESCRIPTION) ? local_event.getString(CalendarContract.Events.DESCRIPTION) : "");
            event.put("dtstart", local_event.getLong(CalendarContract.Events.DTSTART));
            // A null value removes the key from the JSONObject, so event.isNull("dtend") is true
            // below when the local event has no end time.
            event.put("dtend", !local_event.isNull(CalendarContract.Events.DTEND) ? Long.valueOf(local_event.getLong(CalendarContract.Events.DTEND)) : null);
            event.put("duration", !local_event.isNull(CalendarContract.Events.DURATION) ? local_event.getString(CalendarContract.Events.DURATION) : null);
            event.put("allDay", local_event.getInt(CalendarContract.Events.ALL_DAY) == 1);
            // The server expects the rule with its property name; for example "FREQ=WEEKLY" is
            // sent as "RRULE:FREQ=WEEKLY".
            event.put("rrule", !local_event.isNull(CalendarContract.Events.RRULE) ? "RRULE:" + local_event.getString(CalendarContract.Events.RRULE) : null);
            event.put("dtstartTimezone", local_event.getString(CalendarContract.Events.EVENT_TIMEZONE));
            event.put("dtendTimezone", !local_event.isNull(CalendarContract.Events.EVENT_END_TIMEZONE) ? local_event.getString(CalendarContract.Events.EVENT_END_TIMEZONE) : null);
            event.put("exdate", !local_event.isNull(CalendarContract.Events.EXDATE) ? local_event.getString(CalendarContract.Events.EXDATE) : null);
            // The server's update stamp comes from secTimeStamp, or 0 when the local event has
            // none.
            event.put("dtupd", !local_event.isNull("secTimeStamp") ? local_event.getLong("secTimeStamp") : 0L);

            // With no end time, the end is derived from the duration. Only durations ending in S
            // (seconds) or D (days) are converted: "PT3600S" becomes 3600, giving dtstart +
            // 3,600,000 ms, and "P1D" becomes 1, giving dtstart + 86,400,000 ms. Any other form
            // leaves dtend unset, and the duration key is removed in both cases.
            if (event.isNull("dtend") && !event.isNull("duration")) {
                String durr = event.getString("duration");
                if (durr.endsWith("S")) {
                    durr = durr.replace("PT", "").replace("P", "").replace("S", "");
                    event.put("dtend", event.getLong("dtstart") + Long.parseLong(durr) * 1000L);
                } else if (durr.endsWith("D")) {
                    durr = durr.replace("P", "").replace("D", "");
                    event.put("dtend", event.getLong("dtstart") + Long.parseLong(durr) * 86400000L);
                }

                event.remove("duration");
            }

            boolean allDay = event.getBoolean("allDay");
            // The end of an all-day event is moved back one day when it lies after the start. For
            // example, start 0 and end 86,400,000 become start 0 and end 0, so a one-day event
            // ends on its own day.
            if (allDay) {
                if (event.getLong("dtstart") < event.getLong("dtend")) {
                    event.put("dtend", event.getLong("dtend") - 86400000L);
                }
            }

            // Alarms and attendees are converted to the server format; when the local event has no
            // such array, an empty array is sent.
            JSONArray alarms = this.buildAlarms(local_event.has("alarms") ? local_event.getJSONArray("alarms") : null);
            JSONArray attendees = this.buildAttendees(local_event.has("attendee") ? local_event.getJSONArray("attendee") : null);
            event.put("alarms", alarms);
            event.put("attendee", attendees);
            // The earlier exdate value is dropped here, because putting null removes the key, so a
            // newly created event is sent without exception dates.
            event.put("exdate", null);

            // putEvents takes a wrapper object whose "events" array holds the events to store;
            // here it always holds exactly one.
            JSONObject response = new JSONObject();
            response.put("events", new JSONArray());
            response.getJSONArray("events").put(event);

            // 데이터 등록
            this.caldavClient.putEvents(this.account.name, accountManager.getPassword(this.account), response);

            // 등록된 데이터 정보를 다시 얻어서 etag값을 업데이트함.
            Log.d(TAG, "UPDATE SYNC INFO : " + local_event.toString());
            // The etag is read from the first entry returned for this calendar and event id, so
            // the fetch must return at least one entry.
            long tag = this.caldavClient.fetchEventInfo(
                    this.account.name,
                    accountManager.getPassword(this.account),
                    event.getString("calendarID"),
                    event.getString("eventID")).getJSONObject(0).getLong("etag");

            local_event.put(CalendarContract.Events.SYNC_DATA1, tag);
            local_event.put(CalendarContract.Events.SYNC_DATA2, event.getString("eventID"));
            Log.d(TAG, "updateSyncInfo BEGINNIG");
            Log.d(TAG, local_event.toString());
            this.calendarDatabase.updateSyncInfo(this.account, local_event);
        }

        Log.d(TAG, "createEventOnServer destroyed");
    }

    // 서버 일정 삭제
    private void deleteEventsOnServer(JSONArray events2Delete) throws UnsupportedEncodingException, JSONException {
        // For each event, the server copy is deleted first, using the calendar id in SYNC_DATA3
        // and the event id in SYNC_DATA2, and then the local row with that _ID. If the server call
        // throws, the local row stays and runSync's handler stops the rest of the run.
        Log.d(TAG, "deleteEventOnServer beginning");
        for (int i = 0; i < events2Delete.length(); i++) {
            JSONObject local_event = events2Delete.getJSONObject(i);
            this.caldavClient.deleteEvent(this.account.name, accountManager.getPassword(this.account), local_event.getString(CalendarContract.Events.SYNC_DATA3), local_event.getString(CalendarContract.Events.SYNC_DATA2));
            this.calendarDatabase.deleteEvent(this.account, local_event.getString(CalendarContract.Events._ID));
        }

        Log.d(TAG, "deleteEventOnServer destroyed");
    }

    private void downSync(JSONArray serverCalendar) throws JSONException {
        Log.d(TAG, "DOWNSYNC BEGINNING");

        Log.d(TAG, "SERVERCALENDAR :" + serverCalendar.toString());

        // The id list is rebuilt on every call, so only the events passed in decide which local
        // events count as gone from the server.
        this.serverEventIds = new ArrayList<>();
        for (int i = 0; i < serverCalendar.length(); i++) {
            JSONArray events = serverCalendar.getJSONArray(i);

            for (int evento = 0; evento < events.length(); evento++) {
                JSONObject server_event = events.getJSONObject(evento);
                this.serverEventIds.add(server_event.get("eventID").toString());

                // A server event with no local match is new on the server. It is queued for local
                // creation unless remoteDeleteList holds a local event with the same SYNC_DATA2.
                // upSync removes locally deleted events from the index, so this check keeps a
                // deletion made on the device from being undone.
                if (!localEventsBySyncId.containsKey(server_event.get("eventID").toString())) {
                    // Addition evento
                    // Como no existe localmente, crea un evento local
                    // Se comprueba si existe marca de eliminado

                    boolean evento_deleted = false;
                    for (int reo = 0; reo < remoteDeleteList.length(); reo++) {
                        JSONObject remote_event = remoteDeleteList.getJSONObject(reo);

                        if (remote_event.getString(CalendarContract.Events.SYNC_DATA2).equals(server_event.get("eventID").toString())) {
                            evento_deleted = true;
                            break;
                        }
                    }

                    if (evento_deleted == false) {
                        // 로컬에 추가해야함. 즉 생성 리스트에 추가
                        pendingCreates.put(server_event);
                    }

                } else {
                    // Update evento - El evento existe localmente.
                    String imap_etag = localEventsBySyncId.get(server_event.get("eventID").toString()).getString(CalendarContract.Events._SYNC_ID);
                    String dirty = localEventsBySyncId.get(server_event.get("eventID").toString()).getString(CalendarContract.Events.DIRTY);
                    if (dirty == null) {
                        dirty = "0";
                    }

                    String local_id = localEventsBySyncId.get(server_event.get("eventID").toString()).getString(CalendarContract.Events._ID);

                    // Only local events without unsaved edits (DIRTY "0") take server changes, so
                    // an edit made on the device wins over a server change during this run. A
                    // change is detected when the server etag string differs from the local
                    // _SYNC_ID.
                    if (dirty.equals("0")) {
                        if (!server_event.get("etag").toString().equals(imap_etag)) {
                            JSONObject remote_event = localEventsBySyncId.get(server_event.get("eventID").toString());
                            // The server event takes the local _ID and CALENDAR_ID, so the local
                            // update can find the row to overwrite.
                            server_event.put(CalendarContract.Events._ID, remote_event.getString(CalendarContract.Events._ID));
                            server_event.put(CalendarContract.Events.CALENDAR_ID, remote_event.getString(CalendarContract.Events.CALENDAR_ID));
                            pendingUpdates.put(server_event);
                        }
                    }
                }
            }
        }

        // Indexed local events whose id the server no longer returned are handled here: those with
        // a SYNC_DATA2 value are queued for local deletion, and the else branch queues the event
        // for creation on the server.
        for (String sync_id : localEventsBySyncId.keySet()) {

            if (!serverEventIds.contains(sync_id)) {
                // Deletion evento - El evento existe localmente y ya no existe en el servidor entonces sera borrado.
                // 현재 서버에는 없지만 로컬에있는 데이터 처리
                // Test if the local event has original sync_data2
                // 로컬에는 있지만 원래서버에 있었다가 삭제된 데이터 처리
                if (localEventsBySyncId.get(sync_id).get(CalendarContract.Events.SYNC_DATA2) != null) {
                    // 삭제 대상 리스트에 삭제 대상 데이터 추가
                    pendingDeletes.put(localEventsBySyncId.get(sync_id));
                }
                // 원래서버에 없었지만 새로 로컬에 추가된 데이터 처리
                else {
                    JSONArray remote_event = new JSONArray();
                    remote_event.put(localEventsBySyncId.get(sync_id));
                    // 원격에 추가할 데이터에 추가
                    remoteCreateList.put(localEventsBySyncId.get(sync_id));
                }
            }
        }

        Log.d(TAG, "DOWNSYNC DESTROYED");
    }

    /**
     * For each server calendar, events in the range are fetched and filtered. An event is kept if
     * it starts at or after startDate, has a non-empty rrule, or belongs to a calendar whose id
     * starts with "ANNY". The result is an array of arrays, one inner array per server calendar in
     * the same order as serverCalendars.
     */
    private JSONArray fetchServerEvents(String email, String passw, long startDate, long endDate) throws UnsupportedEncodingException, JSONException {
        Log.d(TAG, "getServerEvents beginning");

        JSONArray serverCalendar = new JSONArray();
        for (int iCalendar = 0; iCalendar < this.serverCalendars.length(); iCalendar++) {
            JSONObject calendar = this.serverCalendars.getJSONObject(iCalendar);
            String calendarId = calendar.getString("calendarID");

            JSONArray serverEvents = this.caldavClient.fetchEvents(email, passw, calendarId, startDate, endDate);
            JSONArray validEvents = new JSONArray();

            for (int event = 0; event < serverEvents.length(); event++) {
                JSONObject server_event = serverEvents.getJSONObject(event);
                // A missing start stays 0, which is always below startDate, so such an event is
                // kept only through its rrule or its calendar id.
                long dtstart = 0;
                if (!server_event.isNull(CalendarContract.Events.DTSTART)) {
                    dtstart = server_event.getLong(CalendarContract.Events.DTSTART);
                }

                Log.d(TAG, "getServerEvents summary ==> " + server_event.getString("summary"));
                Log.d(TAG, "getServerEvents dtstart ==> " + CommonUtil.formatDate(dtstart, "dd/MM/yyyy HH:mm:ss.SSS"));

                String eventCalendarId = server_event.getString("calendarID");
                String rrule = server_event.getString("rrule");
                Log.d(TAG, "rrule : " + rrule);

                // For example, when startDate is midnight thirty days ago, a single event that
                // started thirty-one days ago is dropped, while a recurring series that started
                // then is kept because its later instances can fall inside the range.
                if ((dtstart >= startDate) || ((rrule != null) && (!rrule.equals(""))) || (eventCalendarId.startsWith("ANNY"))) {
                    // Each kept event carries its calendar's syncToken, which the rest of the sync
                    // receives along with the event.
                    server_event.put("syncToken", calendar.getLong("syncToken"));
                    validEvents.put(server_event);
                }
            }

            serverCalendar.put(validEvents);
        }

        return serverCalendar;
    }

    // 로컬과 서버간 데이터 교환 처리
    private void upSync(JSONArray serverCalendar, JSONArray localEvents) throws JSONException {
        Log.d(TAG, "UPSYNC BEGINNING");

        // Processar eventos locais
        for (int eventoo = 0; eventoo < localEvents.length(); eventoo++) {
            JSONObject local_event = localEvents.getJSONObject(eventoo);

            // Recurring events are set aside for prepareRecurringExceptions whatever their other
            // state is.
            if (!local_event.isNull(CalendarContract.Events.RRULE)) recurringEvents.put(local_event);
            JSONArray attendee = local_event.getJSONArray("attendee");

            // Only events with a server id are indexed for downSync. A dirty event goes to
            // remoteUpdateList, or, when also marked DELETED "1", to remoteDeleteList. In that
            // case it is also removed from the index, so downSync sees its server copy as new and
            // then skips it through the remoteDeleteList check.
            if ((local_event.get(CalendarContract.Events.SYNC_DATA2) != null) && (!local_event.get(CalendarContract.Events.SYNC_DATA2).equals(""))) {
                localEventsBySyncId.put(local_event.get(CalendarContract.Events.SYNC_DATA2).toString(), local_event);

                JSONArray events = new JSONArray();
                // 현재 로컬달력의 이벤트가 서버에 존재하는지 조회
                boolean server_exists = false;
                // The flag stops the outer loop once a match is found; the break below leaves only
                // the inner loop.
                for (int i = 0; i < serverCalendar.length() && !server_exists; i++) {
                    events = serverCalendar.getJSONArray(i);
                    for (int j = 0; j < events.length(); j++) {
                        JSONObject server_event = events.getJSONObject(j);
                        if (server_event.get("eventID").equals(local_event.get(CalendarContract.Events.SYNC_DATA2))) {
                            server_exists = true;
                            break;
                        }
                    }
                }

                // 로컬 이벤트에 수정 된 것이 있는지 확인.
                if (local_event.get(CalendarContract.Events.DIRTY) != null) {
                    if (local_event.get(CalendarContract.Events.DIRTY).equals("1")) {
                        if (!local_event.get(CalendarContract.Events.DELETED).equals("1"))
                            remoteUpdateList.put(local_event);
                        else {
                            remoteDeleteList.put(local_event);

                            // Removendo o evento também de localEvents para não reaparecer.
                            localEventsBySyncId.remove(local_event.getString(CalendarContract.Events.SYNC_DATA2));
                        }
                    }
                }
            } else

                if (local_event.get(CalendarContract.Events.DELETED).equals("0"))
                    remoteCreateList.put(local_event);
        }

        Log.d(TAG, "UPSYNC DESTROYED");
    }

    /**
     * Reminder minutes become a trigger code in the largest whole unit: at least 1440 gives days
     * with "DB", at least 60 gives hours with "HB", at least 1 gives minutes with "MB", and
     * anything else gives "00DT". Integer division truncates, so 90 becomes "01HB", 2880 becomes
     * "02DB" and 15 becomes "15MB".
     */
    private JSONArray buildAlarms(JSONArray localAlarms) throws JSONException {
        JSONArray alarms = new JSONArray();

        if (localAlarms != null) {
            for (int iLocalAlarm = 0; iLocalAlarm < localAlarms.length(); iLocalAlarm++) {
                JSONObject locale_alarm = localAlarms.getJSONObject(iLocalAlarm);
                JSONObject alarm = new JSONObject();

                int outcommingMinutes = locale_alarm.getInt(CalendarContract.Reminders.MINUTES);
                String trigger = "00DT";

                if (1440 <= outcommingMinutes) {
                    // %02d pads to two digits but does not cut longer values, so 144000 minutes
                    // becomes "100DB".
                    trigger = String.format("%02d", outcommingMinutes / 1440) + "DB";
                } else if (60 <= outcommingMinutes) {
                    trigger = String.format("%02d", outcommingMinutes / 60) + "HB";
                } else if (1 <= outcommingMinutes) {
                    trigger = String.format("%02d", outcommingMinutes) + "MB";
                }

                alarm.put("trigger", trigger);
                // Putting null removes the key, so repeat and duration are left out of the alarm
                // object.
                alarm.put("repeat", null);
                alarm.put("duration", null);
                alarms.put(alarm);
            }
        }

        return alarms;
    }

    /**
     * Each local attendee becomes a server attendee with role, partstat, cn and mail, and an empty
     * rsvp value. A missing local array yields an empty result.
     */
    private JSONArray buildAttendees(JSONArray local_attendees) throws JSONException {
        JSONArray outcoming_attendees = new JSONArray();

        if (local_attendees != null) {
            for (int iAttendee = 0; iAttendee < local_attendees.length(); iAttendee++) {
                JSONObject local_attendee = local_attendees.getJSONObject(iAttendee);

                String attendeeEmail = "";
                if (local_attendee.get(CalendarContract.Attendees.ATTENDEE_EMAIL) != null) {
                    attendeeEmail = local_attendee.getString(CalendarContract.Attendees.ATTENDEE_EMAIL);
                }

                String attendeeName = "";
                if (local_attendee.get(CalendarContract.Attendees.ATTENDEE_NAME) != null) {
                    attendeeName = local_attendee.getString(CalendarContract.Attendees.ATTENDEE_NAME);
                }

                int attendeeStatus = -1;
                if (local_attendee.get(CalendarContract.Attendees.ATTENDEE_STATUS) != null) {
                    attendeeStatus = local_attendee.getInt(CalendarContract.Attendees.ATTENDEE_STATUS);
                }

                int attendeeType = -1;
                if (local_attendee.get(CalendarContract.Attendees.ATTENDEE_TYPE) != null) {
                    attendeeType = local_attendee.getInt(CalendarContract.Attendees.ATTENDEE_TYPE);
                }

                int attendeeRelationship = -1;
                if (local_attendee.get(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP) != null) {
                    attendeeRelationship = local_attendee.getInt(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP);
                }

                // Status 1 (accepted) and 2 (declined) in CalendarContract map to ACCEPTED and
                // DECLINED; any other value, including the default -1, stays NEEDS-ACTION.
                String partstat = "NEEDS-ACTION";
                switch (attendeeStatus) {
                    case 1:
                        partstat = "ACCEPTED";
                        break;
                    case 2:
                        partstat = "DECLINED";
                        break;
                }

                // Only type 2 maps to CHAIR; every other value is sent as REQ-PARTICIPANT.
                String role = "REQ-PARTICIPANT";
                switch (attendeeType) {
                    case 2:
                        role = "CHAIR";
                        break;
                }

                JSONObject outcoming_attendee = new JSONObject();
                outcoming_attendee.put("role", role);
                outcoming_attendee.put("partstat", partstat);
                outcoming_attendee.put("cn", attendeeName);
                outcoming_attendee.put("mail", attendeeEmail);
                outcoming_attendee.put("rsvp", "");
                outcoming_attendees.put(outcoming_attendee);
            }
        }

        return outcoming_attendees;
    }

    /**
     * For each recurring local event that also exists on the server, its exception rows are
     * checked. Dirty exceptions without a STATUS key are queued for creation on the server as
     * separate events, and the dates they replace are collected. When any dirty exception exists,
     * the parent event gets an "exdate" list and is queued for update, so the server skips those
     * dates in the series.
     */
    private void prepareRecurringExceptions(JSONArray serverCalendar) throws JSONException {
        if (recurringEvents.length() > 0) {
            for (int local_event_iterator = 0; local_event_iterator < recurringEvents.length(); local_event_iterator++) {
                JSONObject local_event = recurringEvents.getJSONObject(local_event_iterator);
                List<Long> exceptionDateList = new ArrayList<Long>();

                JSONObject server_event = null;

                for (int serverEventIterator = 0; serverEventIterator < serverCalendar.length(); serverEventIterator++) {
                    JSONArray events = serverCalendar.getJSONArray(serverEventIterator);

                    for (int i = 0; i < events.length(); i++) {
                        JSONObject examp_event = events.getJSONObject(i);
                        // Matching is on the local SYNC_DATA2 against the server eventID, the same
                        // pairing upSync and downSync use.
                        if (local_event.get(CalendarContract.Events.SYNC_DATA2).equals(examp_event.get("eventID"))) {
                            server_event = examp_event;
                            break;
                        }
                    }
                }

                if (server_event != null) {
                    JSONArray exceptions = this.calendarDatabase.getExceptions(this.account, local_event.getLong(CalendarContract.Events._ID));
                    if (exceptions.length() > 0) {
                        boolean exists_modified_exception = false;
                        for (int iException = 0; iException < exceptions.length(); iException++) {
                            if (exceptions.getJSONObject(iException).getString(CalendarContract.Events.DIRTY).equals("1")) {
                                if (!exceptions.getJSONObject(iException).has(CalendarContract.Events.STATUS)) {
                                    // The exception takes the parent's server calendar id, because
                                    // createEventsOnServer reads the target calendar from
                                    // SYNC_DATA3.
                                    exceptions.getJSONObject(iException).put(CalendarContract.Events.SYNC_DATA3, local_event.getString(CalendarContract.Events.SYNC_DATA3));
                                    remoteCreateList.put(exceptions.getJSONObject(iException));
                                    exceptionDateList.add(exceptions.getJSONObject(iException).getLong(CalendarContract.Events.DTSTART));
                                    Log.d(TAG, "CREATE PARTIAL recurr " + exceptions.getJSONObject(iException));

                                    JSONArray exceptionInstances = this.calendarDatabase.getExceptionInstances(exceptions.getJSONObject(iException).getLong(CalendarContract.Events._ID));
                                    if (exceptionInstances.length() > 0) {
                                        for (int instanceIterator = 0; instanceIterator < exceptionInstances.length(); instanceIterator++) {
                                            JSONObject instance = exceptionInstances.getJSONObject(instanceIterator);
                                            // An instance whose begin differs from its original
                                            // instance time has been moved, so its original time
                                            // is added to the excluded dates as well.
                                            if (instance.getLong(CalendarContract.Instances.BEGIN) != instance.getLong(CalendarContract.Instances.ORIGINAL_INSTANCE_TIME)) {
                                                exceptionDateList.add(instance.getLong(CalendarContract.Instances.ORIGINAL_INSTANCE_TIME));
                                            }
                                        }
                                    }
                                }
                                exists_modified_exception = true;
                            }

                            // Cancelled exceptions add their start to the excluded dates even when
                            // they are not dirty, but the list is only sent when some dirty
                            // exception exists.
                            if (exceptions.getJSONObject(iException).isNull(CalendarContract.Events.STATUS) == false) {
                                if (exceptions.getJSONObject(iException).getInt(CalendarContract.Events.STATUS) == CalendarContract.Events.STATUS_CANCELED) {
                                    exceptionDateList.add(exceptions.getJSONObject(iException).getLong(CalendarContract.Events.DTSTART));
                                }
                            }
                        }

                        if (exists_modified_exception) {
                            if (exceptionDateList.size() > 0)
                                local_event.put("exdate", CommonUtils.joinWithSeparator(exceptionDateList, ","));

                            remoteUpdateList.put(local_event);
                        }
                    }
                }
            }
        }

    }

    // 이벤트를 서버에 저장
    private void updateEventsOnServer(JSONArray events2Update) throws UnsupportedEncodingException, JSONException {
        // Works like createEventsOnServer, with two differences: the event keeps its existing
        // server id from SYNC_DATA2, and exdate is sent. The result is read back for the new etag,
        // which updateSyncInfo stores.
        Log.d(TAG, "updateEventOnServer beginning");

        for (int i = 0; i < events2Update.length(); i++) {

            JSONObject local_event = events2Update.getJSONObject(i);

            JSONObject event = new JSONObject();
            String exdate;
            if (!local_event.isNull(CalendarContract.Events.EXDATE)) {
                exdate = local_event.getString(CalendarContract.Events.EXDATE);
            }

            event.put("calendarID", local_event.getString(CalendarContract.Events.SYNC_DATA3));
            event.put("eventID", local_event.getString(CalendarContract.Events.SYNC_DATA2));
            event.put("summary", local_event.getString(CalendarContract.Events.TITLE));
            event.put("location", local_event.getString(CalendarContract.Events.EVENT_LOCATION));
            event.put("description", !local_event.isNull(CalendarContract.Events.DESCRIPTION) ? local_event.getString(CalendarContract.Events.DESCRIPTION) : "");
            event.put("dtstart", local_event.getLong(CalendarContract.Events.DTSTART));
            // A missing end with no duration defaults to one hour after the start; for example,
            // start 0 gives end 3,600,000.
            event.put("dtend", !local_event.isNull(CalendarContract.Events.DTEND) ? Long.valueOf(local_event.getLong(CalendarContract.Events.DTEND)) : (!local_event.isNull(CalendarContract.Events.DURATION) ? null : Long.valueOf(local_event.getLong(CalendarContract.Events.DTSTART) + 3600000L)));
            event.put("duration", !local_event.isNull(CalendarContract.Events.DURATION) ? local_event.getString(CalendarContract.Events.DURATION) : null);
            event.put("allDay", local_event.getInt(CalendarContract.Events.ALL_DAY) == 1);
            event.put("rrule", !local_event.isNull(CalendarContract.Events.RRULE) ? "RRULE:" + local_event.getString(CalendarContract.Events.RRULE) : null);
            event.put("dtstartTimezone", local_event.getString(CalendarContract.Events.EVENT_TIMEZONE));
            event.put("dtendTimezone", !local_event.isNull(CalendarContract.Events.EVENT_END_TIMEZONE) ? local_event.getString(CalendarContract.Events.EVENT_END_TIMEZONE) : null);
            // Unlike the create path, exdate is kept here, so the exclusion list from
            // prepareRecurringExceptions reaches the server.
            event.put("exdate", !local_event.isNull(CalendarContract.Events.EXDATE) ? local_event.getString(CalendarContract.Events.EXDATE) : null);
            event.put("dtupd", !local_event.isNull("secTimeStamp") ? local_event.getLong("secTimeStamp") : 0L);

            if (event.isNull("dtend") && !event.isNull("duration")) {
                String durr = event.getString("duration");
                if (durr.endsWith("S")) {
                    durr = durr.replace("PT", "").replace("P", "").replace("S", "");
                    event.put("dtend", event.getLong("dtstart") + Long.parseLong(durr) * 1000L);
                } else if (durr.endsWith("D")) {
                    durr = durr.replace("P", "").replace("D", "");
                    event.put("dtend", event.getLong("dtstart") + Long.parseLong(durr) * 86400000L);
                }

                event.remove("duration");
            }

            // 서버에 올라간 데이터 처리를 위한 날짜 보정
            boolean allDay = event.getBoolean("allDay");
            // For example, an all-day event from 0 to 172,800,000 is sent ending at 86,400,000,
            // its last day.
            if (allDay) {
                if (event.getLong("dtstart") < event.getLong("dtend")) {
                    event.put("dtend", event.getLong("dtend") - 86400000L);
                }
            }

            JSONArray alarms = this.buildAlarms(local_event.has("alarms") ? local_event.getJSONArray("alarms") : null);
            JSONArray attendees = this.buildAttendees(local_event.has("attendee") ? local_event.getJSONArray("attendee") : null);
            event.put("alarms", alarms);
            event.put("attendee", attendees);

            JSONObject response = new JSONObject();
            response.put("events", new JSONArray());
            response.getJSONArray("events").put(event);

            // 서버에 데이터 등록
            this.caldavClient.putEvents(this.account.name, accountManager.getPassword(this.account), response);

            // 서버에 업데이트된 데이터 정보를 다시 얻어서 etag값을 업데이트함.
            Log.d(TAG, "UPDATE SYNC INFO : " + local_event.toString());
            // The event is read back after the write because the write does not return the new
            // etag; SYNC_DATA2 is written again with the same id.
            long tag = this.caldavClient.fetchEventInfo(
                    this.account.name,
                    accountManager.getPassword(this.account),
                    event.getString("calendarID"),
                    event.getString("eventID")).getJSONObject(0).getLong("etag");

            local_event.put(CalendarContract.Events.SYNC_DATA1, tag);
            local_event.put(CalendarContract.Events.SYNC_DATA2, event.getString("eventID"));
            Log.d(TAG, "updateSyncInfo BEGINNIG");
            Log.d(TAG, local_event.toString());
            this.calendarDatabase.updateSyncInfo(this.account, local_event);
        }

        Log.d(TAG, "updateEventOnServer destroyed");
    }

    // 동기화 실행 함수
    public void runSync(int syncDays, SyncResult syncResult) {
        // The start broadcast and the status flag set to true are matched by the flag being
        // cleared at the end, after success and after caught failures alike.
        this.context.sendBroadcast(new Intent("com.cyvotec.naongw.broadcast.CALDAV_START_SYNC"));
        SyncPreferences.getInstance(this.context).setBoolean("syncServerCaldavSyncStatus", true);

        final String email = this.account.name;
        final String passw = this.accountManager.getPassword(this.account);

        // All per-run lists and maps are replaced, so calling runSync again on the same instance
        // does not carry over earlier results.
        this.remoteCreateList = new JSONArray();
        this.remoteDeleteList = new JSONArray();
        this.remoteUpdateList = new JSONArray();

        this.localEventsBySyncId = new HashMap<>();
        this.dbEventsBySyncId = new HashMap<>();
        this.serverEventIds = new ArrayList<>();

        this.pendingCreates = new JSONArray();
        this.pendingUpdates = new JSONArray();
        this.pendingDeletes = new JSONArray();

        this.recurringEvents = new JSONArray();

        try {
            // 서버 달력 목록 조회
            this.serverCalendars = this.caldavClient.fetchCalendars(email, passw);

            // 로컬 달력 목록 조회
            this.localCalendars = this.calendarDatabase.getLocalCalendars(this.account);

            // 로컬 달력에 대한 해시맵 처리
            this.localCalendarsBySyncId = new HashMap<>();
            // Calendars are keyed by CAL_SYNC1; if two local calendars share a value, the later
            // one replaces the earlier one in the map.
            for (int iLocalCalendar = 0; iLocalCalendar < localCalendars.length(); iLocalCalendar++) {
                JSONObject localCalendar = localCalendars.getJSONObject(iLocalCalendar);
                this.localCalendarsBySyncId.put(localCalendar.getString(CalendarContract.Calendars.CAL_SYNC1), localCalendar);
            }

            this.serverCalendarsById = new HashMap<>();
            for (int iServerCalendar = 0; iServerCalendar < serverCalendars.length(); iServerCalendar++) {
                JSONObject serverCalendar = serverCalendars.getJSONObject(iServerCalendar);
                this.serverCalendarsById.put(serverCalendar.getString("calendarID"), serverCalendar);
            }

            // 서버와 로컬 달력 동기화
            this.syncCalendars();

            Log.d(TAG, this.serverCalendars.toString());

            // 동기화 시작 날짜
            Calendar calDay = Calendar.getInstance();
            // The window starts at today's midnight minus syncDays; for example, syncDays 30 gives
            // midnight thirty days before today, and 0 gives today's midnight.
            calDay.set(Calendar.HOUR_OF_DAY, 0);
            calDay.set(Calendar.MINUTE, 0);
            calDay.set(Calendar.SECOND, 0);
            calDay.set(Calendar.MILLISECOND, 0);
            calDay.add(Calendar.DAY_OF_MONTH, -syncDays);
            long syncAgoRange = calDay.getTimeInMillis(); // 설정된 날 이전 범위 동기화
            // 동기화 종료 날짜
            Calendar oneYearAhead = Calendar.getInstance();
            // The end is exactly one year from now, not rounded to midnight.
            oneYearAhead.add(Calendar.YEAR, 1);
            long syncToRange = oneYearAhead.getTimeInMillis(); // 1년 범위 동기화

            Log.d(TAG, "startTime: " + new Date(syncAgoRange).toString());
            Log.d(TAG, "endTime: " + new Date(syncToRange).toString());

            JSONArray server_events = this.fetchServerEvents(email, passw, syncAgoRange, syncToRange);
            JSONArray local_events  = this.calendarDatabase.getDbEvents(this.account, syncAgoRange, syncToRange);

            // Processar eventos locais
            for (int i = 0; i < local_events.length(); i++) {
                JSONObject db_event = local_events.getJSONObject(i);
                // Every local event is keyed by its SYNC_DATA2 string; getString would throw on a
                // missing key, and the catch below would end the run.
                this.dbEventsBySyncId.put(db_event.getString(CalendarContract.Events.SYNC_DATA2), db_event);
            }

            calDay.setTimeInMillis(System.currentTimeMillis());

            // 로컬과 서버간 데이터 교환 처리
            this.upSync(server_events, local_events);
            // downSync must follow upSync, which fills localEventsBySyncId and remoteDeleteList.
            // prepareRecurringExceptions needs the recurringEvents collected by upSync, and its
            // additions to the remote lists must be in place before the lists are sent.
            this.downSync(server_events);
            this.prepareRecurringExceptions(server_events);

            Log.d(TAG, "remoteCreateList: " + this.remoteCreateList.toString());
            Log.d(TAG, "remoteUpdateList: " + this.remoteUpdateList.toString());
            Log.d(TAG, "remoteDeleteList: " + this.remoteDeleteList.toString());

            Log.d(TAG, "createEvent: " + this.pendingCreates.toString());
            Log.d(TAG, "updateEvent: " + this.pendingUpdates.toString());
            Log.d(TAG, "deleteEvent: " + this.pendingDeletes.toString());

            // 서버에 일정 추가
            this.createEventsOnServer(this.remoteCreateList);

            // 서버에 일정 수정
            this.updateEventsOnServer(this.remoteUpdateList);

            // 서버에 일정 삭제
            this.deleteEventsOnServer(this.remoteDeleteList);

            // 서버에서 추가된 일정을 로컬에 반영
            this.calendarDatabase.markEventsCreated(this.account, this.pendingCreates);

            // 서버에서 수정된 일정을 로컬에 반영
            this.calendarDatabase.markEventsUpdated(this.account, this.pendingUpdates);

            // 서버에서 삭제된 일정에 대해 내부 DB에서 최종적으로 삭제 처리
            for (int i = 0; i < this.pendingDeletes.length(); i++) {
                // Events removed on the server are deleted locally by their local _ID.
                JSONObject localEvent = this.pendingDeletes.getJSONObject(i);
                this.calendarDatabase.deleteEvent(this.account, localEvent.getString(CalendarContract.Events._ID));
            }

            this.context.sendBroadcast(new Intent("com.cyvotec.naongw.broadcast.CALDAV_END_SYNC"));

        } catch (AuthException e) {
            // On an authentication failure, the error broadcast and a notification replace the end
            // broadcast, and later steps of the run are skipped.
            context.sendBroadcast(new Intent("com.cyvotec.naongw.broadcast.SYNC_AUTH_ERROR"));
            PushNotificationHelper.getInstance(context).showSyncErrorNotification();
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure is counted as an I/O error in the SyncResult for the sync
            // framework, and the end broadcast is still sent.
            syncResult.stats.numIoExceptions++;
            this.context.sendBroadcast(new Intent("com.cyvotec.naongw.broadcast.CALDAV_END_SYNC"));
        }

        // The status flag is cleared after both outcomes, because both handlers above fall through
        // to this line.
        SyncPreferences.getInstance(this.context).setBoolean("syncServerCaldavSyncStatus", false);
    }
}
