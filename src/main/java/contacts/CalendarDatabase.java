/*
 * Reads and writes the device calendar provider for one account. It turns calendar and event rows
 * into JSON objects keyed by provider column names, and turns server JSON back into rows.
 * getLocalCalendars lists the calendars, whose CAL_SYNC1 values tie each local calendar to a
 * server calendarID; event reads and inserts look calendars up through it. Event reads go through
 * queryEvents, which flattens each row and nests its reminders and attendees; event writes go
 * through eventValues and writeAlarmsAndAttendees. Every write uses accountUri, and the
 * ContentResolver taken at construction is the only shared state.
 */
package contacts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DAV account's calendars and events in the phone's calendar provider, written as its sync
 * adapter, in the JSON shapes CalendarSync reads. A local event carries its server id in
 * SYNC_DATA2, its calendar's server id in SYNC_DATA3 and the server etag in SYNC_DATA1 and
 * _SYNC_ID (the one CalendarSync compares); dirty and deleted are the strings "0" and "1".
 */
public class CalendarDatabase extends AccountAwareDao {
    /**
     * Order matters: queryEvents copies column i under the name EVENT_COLUMNS[i] and reads index 0
     * as the row id for the reminder and attendee lookups, so _ID must stay first.
     */
    private static final String[] EVENT_COLUMNS = {
            Events._ID, Events.CALENDAR_ID, Events.TITLE, Events.EVENT_LOCATION, Events.DESCRIPTION,
            Events.DTSTART, Events.DTEND, Events.DURATION, Events.ALL_DAY, Events.RRULE, Events.EXDATE,
            Events.EVENT_TIMEZONE, Events.EVENT_END_TIMEZONE, Events.DIRTY, Events.DELETED, Events._SYNC_ID,
            Events.SYNC_DATA1, Events.SYNC_DATA2, Events.SYNC_DATA3, Events.STATUS, Events.ORIGINAL_ID};

    private final ContentResolver resolver;

    public CalendarDatabase(Context context) {
        this.resolver = context.getContentResolver();
    }

    /**
     * Lists the account's calendars as {_id, cal_sync1, calendar_display_name}. cal_sync1 holds
     * the server calendarID that addCalendar stored; a missing one becomes the empty string, so
     * callers can compare it with equals. An account with no calendars gives an empty array.
     */
    public JSONArray getLocalCalendars(Account account) throws JSONException {
        JSONArray calendars = new JSONArray();
        try (Cursor c = resolver.query(accountUri(Calendars.CONTENT_URI, account),
                new String[]{Calendars._ID, Calendars.CAL_SYNC1, Calendars.CALENDAR_DISPLAY_NAME},
                Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?", new String[]{account.name, account.type}, null)) {
            while (c.moveToNext()) {
                JSONObject calendar = new JSONObject();
                calendar.put(Calendars._ID, c.getLong(0));
                calendar.put(Calendars.CAL_SYNC1, c.getString(1) == null ? "" : c.getString(1));
                calendar.put(Calendars.CALENDAR_DISPLAY_NAME, c.getString(2));
                calendars.put(calendar);
            }
        }
        return calendars;
    }

    /**
     * Creates a local calendar for a server calendar. The calendarID goes into NAME and CAL_SYNC1,
     * the key that getDbEvents, getExceptions and markEventsCreated use to match events to
     * calendars. A missing calendarID throws JSONException before anything is inserted.
     */
    public void addCalendar(Account account, JSONObject serverCalendar) throws JSONException {
        ContentValues values = calendarValues(serverCalendar);
        values.put(Calendars.ACCOUNT_NAME, account.name);
        values.put(Calendars.ACCOUNT_TYPE, account.type);
        values.put(Calendars.NAME, serverCalendar.getString("calendarID"));
        values.put(Calendars.CAL_SYNC1, serverCalendar.getString("calendarID"));
        values.put(Calendars.OWNER_ACCOUNT, account.name);
        // The account owns the calendar with owner access, and the calendar is visible and synced;
        // its time zone is the device default at the time of insertion.
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        values.put(Calendars.VISIBLE, 1);
        values.put(Calendars.SYNC_EVENTS, 1);
        values.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        resolver.insert(accountUri(Calendars.CONTENT_URI, account), values);
    }

    /**
     * Rewrites only the display name, color and sync token from calendarValues; the account,
     * CAL_SYNC1 and access fields keep their values. localId is the provider _id from
     * getLocalCalendars.
     */
    public void updateCalendar(Account account, JSONObject serverCalendar, int localId) throws JSONException {
        resolver.update(ContentUris.withAppendedId(accountUri(Calendars.CONTENT_URI, account), localId),
                calendarValues(serverCalendar), null, null);
    }

    /**
     * Fields shared by addCalendar and updateCalendar. The name falls back to calendarID, the
     * color falls back to a fixed default when the server sends none, and a missing syncToken is
     * stored as the empty string. calendarID is read even when a name is present, so it must
     * exist.
     */
    private static ContentValues calendarValues(JSONObject serverCalendar) throws JSONException {
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_DISPLAY_NAME, serverCalendar.optString("name", serverCalendar.getString("calendarID")));
        values.put(Calendars.CALENDAR_COLOR, serverCalendar.optInt("color", 0xFF3F51B5));
        values.put(Calendars.CAL_SYNC2, serverCalendar.optString("syncToken"));
        return values;
    }

    /** Removes the calendar and, with it, its events. */
    public void removeCalendar(Account account, JSONObject localCalendar) throws JSONException {
        // localCalendar must carry _id, as the objects from getLocalCalendars do.
        resolver.delete(ContentUris.withAppendedId(accountUri(Calendars.CONTENT_URI, account),
                localCalendar.getLong(Calendars._ID)), null, null);
    }

    /**
     * The account's events that start inside from..to or recur, deleted ones included, without
     * the changed instances of a series that the server has not got yet (those go up through
     * getExceptions).
     */
    public JSONArray getDbEvents(Account account, long from, long to) throws JSONException {
        // Each calendar is queried separately, so queryEvents can stamp its events with that
        // calendar's server id.
        JSONArray calendars = getLocalCalendars(account);
        JSONArray events = new JSONArray();
        for (int i = 0; i < calendars.length(); i++) {
            JSONObject calendar = calendars.getJSONObject(i);
            // With from=1000 and to=2000, a single event starting at 2000 is left out and one
            // starting at 1000 is kept. A recurring event starting at 0 is kept, because any RRULE
            // passes. An exception row passes only once SYNC_DATA2 holds a server event id.
            queryEvents(account, calendar.getString(Calendars.CAL_SYNC1), events,
                    Events.CALENDAR_ID + "=? AND ((" + Events.DTSTART + ">=? AND " + Events.DTSTART + "<?) OR "
                            + Events.RRULE + " IS NOT NULL) AND (" + Events.ORIGINAL_ID + " IS NULL OR "
                            + Events.SYNC_DATA2 + " IS NOT NULL)",
                    new String[]{String.valueOf(calendar.getLong(Calendars._ID)), String.valueOf(from), String.valueOf(to)});
        }
        return events;
    }

    /** The changed or cancelled instances of a recurring event. */
    public JSONArray getExceptions(Account account, long parentId) throws JSONException {
        // Matches rows whose ORIGINAL_ID is parentId in every calendar of the account, with the
        // same flattening as getDbEvents but no date range.
        JSONArray exceptions = new JSONArray();
        JSONArray calendars = getLocalCalendars(account);
        for (int i = 0; i < calendars.length(); i++) {
            JSONObject calendar = calendars.getJSONObject(i);
            queryEvents(account, calendar.getString(Calendars.CAL_SYNC1), exceptions,
                    Events.CALENDAR_ID + "=? AND " + Events.ORIGINAL_ID + "=?",
                    new String[]{String.valueOf(calendar.getLong(Calendars._ID)), String.valueOf(parentId)});
        }
        return exceptions;
    }

    /** [{begin, originalInstanceTime}] of an exception event's instances. */
    public JSONArray getExceptionInstances(long exceptionId) throws JSONException {
        JSONArray instances = new JSONArray();
        // The Instances URI takes a begin and an end in milliseconds. This range runs from 0 to
        // half of Long.MAX_VALUE, so the rows are selected by EVENT_ID rather than by time.
        Uri uri = Instances.CONTENT_URI.buildUpon().appendPath("0").appendPath(String.valueOf(Long.MAX_VALUE / 2)).build();
        try (Cursor c = resolver.query(uri, new String[]{Instances.BEGIN, Instances.ORIGINAL_INSTANCE_TIME},
                Instances.EVENT_ID + "=?", new String[]{String.valueOf(exceptionId)}, null)) {
            while (c != null && c.moveToNext()) {
                JSONObject instance = new JSONObject();
                instance.put(Instances.BEGIN, c.getLong(0));
                // A null ORIGINAL_INSTANCE_TIME falls back to BEGIN, so every entry has both keys.
                instance.put(Instances.ORIGINAL_INSTANCE_TIME, c.isNull(1) ? c.getLong(0) : c.getLong(1));
                instances.put(instance);
            }
        }
        return instances;
    }

    /**
     * Appends one JSON object per matching event row to into, keyed by provider column names.
     * Integer columns become longs and other non-null columns become strings, while null columns
     * are left out until the defaults below fill them.
     */
    private void queryEvents(Account account, String calendarSyncId, JSONArray into, String selection, String[] args) throws JSONException {
        try (Cursor c = resolver.query(accountUri(Events.CONTENT_URI, account), EVENT_COLUMNS, selection, args, null)) {
            while (c.moveToNext()) {
                JSONObject event = new JSONObject();
                for (int i = 0; i < EVENT_COLUMNS.length; i++) {
                    if (!c.isNull(i)) event.put(EVENT_COLUMNS[i], c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i));
                }
                // These defaults give every event the keys the sync code reads. Location, sync id
                // and server event id become empty strings when null, the time zone falls back to
                // the device zone, and all-day becomes 0.
                event.put(Events.EVENT_LOCATION, event.optString(Events.EVENT_LOCATION));
                event.put(Events.EVENT_TIMEZONE, event.optString(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID()));
                event.put(Events.ALL_DAY, event.optInt(Events.ALL_DAY));
                // Dirty and deleted become the strings "0" or "1", and a null column reads as "0".
                event.put(Events.DIRTY, String.valueOf(event.optInt(Events.DIRTY)));
                event.put(Events.DELETED, String.valueOf(event.optInt(Events.DELETED)));
                event.put(Events._SYNC_ID, event.optString(Events._SYNC_ID));
                event.put(Events.SYNC_DATA2, event.optString(Events.SYNC_DATA2));
                // SYNC_DATA3 is overwritten with the calendar's server id from getLocalCalendars,
                // whatever the row held.
                event.put(Events.SYNC_DATA3, calendarSyncId);
                // Column 0 is _ID; each event costs two more queries, one for its reminders and
                // one for its attendees.
                long id = c.getLong(0);
                event.put("alarms", reminders(id));
                event.put("attendee", attendees(id));
                into.put(event);
            }
        }
    }

    /**
     * Returns one event's reminder minutes as [{minutes: n}], or an empty array when the event has
     * none.
     */
    private JSONArray reminders(long eventId) throws JSONException {
        JSONArray alarms = new JSONArray();
        try (Cursor c = resolver.query(Reminders.CONTENT_URI, new String[]{Reminders.MINUTES},
                Reminders.EVENT_ID + "=?", new String[]{String.valueOf(eventId)}, null)) {
            while (c.moveToNext()) alarms.put(new JSONObject().put(Reminders.MINUTES, c.getInt(0)));
        }
        return alarms;
    }

    /**
     * Returns one event's attendees. A null email or name becomes an empty string; status, type
     * and relationship stay the provider's integer codes.
     */
    private JSONArray attendees(long eventId) throws JSONException {
        JSONArray attendees = new JSONArray();
        try (Cursor c = resolver.query(Attendees.CONTENT_URI, new String[]{Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_NAME,
                        Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_TYPE, Attendees.ATTENDEE_RELATIONSHIP},
                Attendees.EVENT_ID + "=?", new String[]{String.valueOf(eventId)}, null)) {
            while (c.moveToNext()) {
                JSONObject attendee = new JSONObject();
                attendee.put(Attendees.ATTENDEE_EMAIL, c.isNull(0) ? "" : c.getString(0));
                attendee.put(Attendees.ATTENDEE_NAME, c.isNull(1) ? "" : c.getString(1));
                attendee.put(Attendees.ATTENDEE_STATUS, c.getInt(2));
                attendee.put(Attendees.ATTENDEE_TYPE, c.getInt(3));
                attendee.put(Attendees.ATTENDEE_RELATIONSHIP, c.getInt(4));
                attendees.put(attendee);
            }
        }
        return attendees;
    }

    /** After an upload: the server id, calendar and etag go on the row, which is clean again. */
    public void updateSyncInfo(Account account, JSONObject localEvent) throws JSONException {
        // localEvent must hold _id and the three sync fields, or getString and getLong throw
        // before any write. The etag goes into both SYNC_DATA1 and _SYNC_ID, so the value
        // CalendarSync compares matches the uploaded one, and DIRTY 0 clears the pending change.
        ContentValues values = new ContentValues();
        values.put(Events.SYNC_DATA1, localEvent.getString(Events.SYNC_DATA1));
        values.put(Events._SYNC_ID, localEvent.getString(Events.SYNC_DATA1));
        values.put(Events.SYNC_DATA2, localEvent.getString(Events.SYNC_DATA2));
        values.put(Events.SYNC_DATA3, localEvent.getString(Events.SYNC_DATA3));
        values.put(Events.DIRTY, 0);
        resolver.update(ContentUris.withAppendedId(accountUri(Events.CONTENT_URI, account),
                localEvent.getLong(Events._ID)), values, null, null);
    }

    /**
     * eventRowId is the provider _id as text; a non-numeric value throws NumberFormatException
     * before the delete.
     */
    public void deleteEvent(Account account, String eventRowId) {
        resolver.delete(ContentUris.withAppendedId(accountUri(Events.CONTENT_URI, account), Long.parseLong(eventRowId)), null, null);
    }

    /** Inserts events downloaded from the server into the calendar of their calendarID. */
    public void markEventsCreated(Account account, JSONArray serverEvents) throws JSONException {
        // Calendars are read once, and each server event is matched to one by comparing its
        // calendarID with CAL_SYNC1.
        JSONArray calendars = getLocalCalendars(account);
        for (int i = 0; i < serverEvents.length(); i++) {
            JSONObject event = serverEvents.getJSONObject(i);
            long calendarId = -1;
            // The loop does not stop at a match, so if two calendars share a CAL_SYNC1 the last
            // one wins.
            for (int k = 0; k < calendars.length(); k++) {
                if (calendars.getJSONObject(k).getString(Calendars.CAL_SYNC1).equals(event.getString("calendarID"))) {
                    calendarId = calendars.getJSONObject(k).getLong(Calendars._ID);
                }
            }
            // An event whose calendar has no local copy is skipped without a write.
            if (calendarId < 0) continue;
            ContentValues values = eventValues(event);
            values.put(Events.CALENDAR_ID, calendarId);
            Uri row = resolver.insert(accountUri(Events.CONTENT_URI, account), values);
            // Reminders and attendees need the new row id, so they are written after the event
            // insert.
            writeAlarmsAndAttendees(account, ContentUris.parseId(row), event);
        }
    }

    /** Overwrites local rows (_id) with the server's version of their event. */
    public void markEventsUpdated(Account account, JSONArray serverEvents) throws JSONException {
        // Each server event must carry the local _id. Reminders and attendees are deleted and
        // written again rather than merged, so the row ends with exactly the server's lists.
        for (int i = 0; i < serverEvents.length(); i++) {
            JSONObject event = serverEvents.getJSONObject(i);
            long id = event.getLong(Events._ID);
            resolver.update(ContentUris.withAppendedId(accountUri(Events.CONTENT_URI, account), id), eventValues(event), null, null);
            resolver.delete(accountUri(Reminders.CONTENT_URI, account), Reminders.EVENT_ID + "=?", new String[]{String.valueOf(id)});
            resolver.delete(accountUri(Attendees.CONTENT_URI, account), Attendees.EVENT_ID + "=?", new String[]{String.valueOf(id)});
            writeAlarmsAndAttendees(account, id, event);
        }
    }

    /**
     * Maps a server event to provider columns; dtstart, etag, eventID and calendarID are required,
     * and the rest are optional.
     */
    private static ContentValues eventValues(JSONObject event) throws JSONException {
        ContentValues values = new ContentValues();
        boolean allDay = event.optBoolean("allDay");
        long start = event.getLong("dtstart");
        // Without dtend, an all-day event lasts one day (start + 86400000 ms) and a timed one ends
        // at its start.
        long end = event.has("dtend") ? event.getLong("dtend") : start + (allDay ? 86400000L : 0L);
        String rrule = event.optString("rrule");
        // The provider stores the rule without its prefix: "RRULE:FREQ=WEEKLY" becomes
        // "FREQ=WEEKLY".
        if (rrule.startsWith("RRULE:")) rrule = rrule.substring(6);
        values.put(Events.TITLE, event.optString("summary"));
        values.put(Events.EVENT_LOCATION, event.optString("location"));
        values.put(Events.DESCRIPTION, event.optString("description"));
        values.put(Events.DTSTART, start);
        values.put(Events.ALL_DAY, allDay ? 1 : 0);
        // All-day events are stored in UTC; timed ones use the server's zone or, failing that, the
        // device default.
        values.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : event.optString("dtstartTimezone", TimeZone.getDefault().getID()));
        if (rrule.isEmpty()) {
            // A single event has an end; a recurring one a duration, as the provider requires.
            values.put(Events.DTEND, end);
            values.putNull(Events.DURATION);
            values.putNull(Events.RRULE);
            values.put(Events.EVENT_END_TIMEZONE, allDay ? "UTC" : event.optString("dtendTimezone", TimeZone.getDefault().getID()));
        } else {
            values.putNull(Events.DTEND);
            // The duration comes from the start-to-end span. An all-day span of 172800000 ms gives
            // "P2D", and anything under a day is raised to "P1D". A timed span of 5400000 ms gives
            // "P5400S".
            values.put(Events.DURATION, allDay ? "P" + Math.max(1, (end - start) / 86400000L) + "D" : "P" + (end - start) / 1000L + "S");
            values.put(Events.RRULE, rrule);
        }
        String exdate = event.optString("exdate");
        if (exdate.isEmpty()) {
            values.putNull(Events.EXDATE);
        } else {
            // exdate arrives as comma-separated epoch milliseconds and is written as UTC text: "0"
            // becomes "19700101" for all-day events and "19700101T000000Z" otherwise. A
            // non-numeric entry throws NumberFormatException.
            SimpleDateFormat format = new SimpleDateFormat(allDay ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            StringBuilder text = new StringBuilder();
            for (String ms : exdate.split(",")) text.append(text.length() == 0 ? "" : ",").append(format.format(Long.parseLong(ms)));
            values.put(Events.EXDATE, text.toString());
        }
        // HAS_ALARM is 1 only when alarms is a non-empty array.
        values.put(Events.HAS_ALARM, event.optJSONArray("alarms") != null && event.getJSONArray("alarms").length() > 0 ? 1 : 0);
        // The etag is read with get().toString(), so it may be a number or a string; it fills
        // _SYNC_ID as well as SYNC_DATA1, as updateSyncInfo does.
        values.put(Events._SYNC_ID, event.get("etag").toString());
        values.put(Events.SYNC_DATA1, event.get("etag").toString());
        values.put(Events.SYNC_DATA2, event.getString("eventID"));
        values.put(Events.SYNC_DATA3, event.getString("calendarID"));
        values.put(Events.DIRTY, 0);
        return values;
    }

    private void writeAlarmsAndAttendees(Account account, long eventId, JSONObject event) throws JSONException {
        JSONArray alarms = event.optJSONArray("alarms");
        // Each alarm becomes an alert reminder, and every alarm object needs an integer minutes
        // field.
        for (int i = 0; alarms != null && i < alarms.length(); i++) {
            ContentValues values = new ContentValues();
            values.put(Reminders.EVENT_ID, eventId);
            values.put(Reminders.MINUTES, alarms.getJSONObject(i).getInt("minutes"));
            values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            resolver.insert(accountUri(Reminders.CONTENT_URI, account), values);
        }
        JSONArray attendees = event.optJSONArray("attendee");
        for (int i = 0; attendees != null && i < attendees.length(); i++) {
            JSONObject attendee = attendees.getJSONObject(i);
            // Role CHAIR marks the organizer; any other role, or none, gives a required attendee.
            boolean chair = "CHAIR".equals(attendee.optString("role"));
            // Any partstat other than ACCEPTED or DECLINED, including a missing one, is stored as
            // invited.
            String partstat = attendee.optString("partstat");
            ContentValues values = new ContentValues();
            values.put(Attendees.EVENT_ID, eventId);
            values.put(Attendees.ATTENDEE_EMAIL, attendee.optString("mail"));
            values.put(Attendees.ATTENDEE_NAME, attendee.optString("cn"));
            // The reverse of CalendarSync.buildAttendees: status 1 accepted, 2 declined; type 2 chair.
            values.put(Attendees.ATTENDEE_STATUS, "ACCEPTED".equals(partstat) ? Attendees.ATTENDEE_STATUS_ACCEPTED
                    : "DECLINED".equals(partstat) ? Attendees.ATTENDEE_STATUS_DECLINED : Attendees.ATTENDEE_STATUS_INVITED);
            values.put(Attendees.ATTENDEE_TYPE, chair ? Attendees.TYPE_OPTIONAL : Attendees.TYPE_REQUIRED);
            values.put(Attendees.ATTENDEE_RELATIONSHIP, chair ? Attendees.RELATIONSHIP_ORGANIZER : Attendees.RELATIONSHIP_ATTENDEE);
            resolver.insert(accountUri(Attendees.CONTENT_URI, account), values);
        }
    }
}
