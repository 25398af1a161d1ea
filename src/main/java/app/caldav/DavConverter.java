/*
 * Converts between iCalendar text, read and written with ical4j, vCard text, read and written with
 * ez-vcard, and the flat JSON shapes described below. Reading a calendar resource returns its
 * master event first and each changed instance after it, with every instance's original time added
 * to the master's exdate. Writing builds one VEVENT, plus a VTIMEZONE for a named zone, or one
 * vCard 3.0 card. Card list fields are comma-joined entries of semicolon fields, so clean strips
 * both characters from values read. Custom labels travel as item-grouped X-ABLabel properties in
 * both directions.
 */
package app.caldav;

import java.io.StringReader;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.Impp;
import ezvcard.property.Member;
import ezvcard.property.Photo;
import ezvcard.property.RawProperty;
import ezvcard.property.Revision;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Url;
import ezvcard.property.VCardProperty;
import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;

/**
 * iCalendar (ical4j) and vCard (ez-vcard) to and from the JSON the sync code reads and writes.
 *
 * An event: {eventID, summary, location, description, dtstart, dtend (ms; an all-day end as the
 * day after, as the calendar provider keeps it), allDay, rrule ("" or "FREQ=..."),
 * dtstartTimezone, dtendTimezone, exdate ("ms,ms"), alarms [{trigger, minutes}], attendee [{role,
 * partstat, cn, mail}]}. A changed instance of a series (RECURRENCE-ID) comes as an event of its
 * own, "originalEventID" and "originalInstanceTime" naming its series, and its time is excluded
 * from the series, which is how the sync code itself uploads exceptions. Events written to the
 * server carry an all-day end as the last day and rrule as "RRULE:...".
 *
 * A card: {vcardID, n "family;given;middle;prefix;suffix", tel/email/url "TYPE;value" or
 * "label;value;X-ABLabel" entries joined by ',', adr "TYPE;;;street;pobox;city;region;postcode;
 * country", org "company;department", title, impp "protocol;handle", bday yyyyMMdd, note,
 * nickname, anniversary "label;yyyyMMdd;X-ABLabel", photo "type;url" (read) or "type;base64"
 * (written), updatedAt (ms)}; a group card has group true, n its name and member the vcardIDs.
 */
final class DavConverter {
    static {
        // ical4j 3 would otherwise want a JCache provider and fetch time-zone updates online.
        System.setProperty("net.fortuna.ical4j.timezone.cache.impl", "net.fortuna.ical4j.util.MapTimeZoneCache");
        // Runs once when the class loads, before any builder or registry in this class is created.
        System.setProperty("net.fortuna.ical4j.timezone.update.enabled", "false");
    }

    /**
     * One day in milliseconds, added to the last all-day date to give the exclusive iCalendar end.
     */
    private static final long DAY = 86400000L;
    /**
     * Name of the extended property holding a custom label, and the marker ending a labelled entry
     * in the card JSON.
     */
    private static final String LABEL = "X-ABLabel";

    private DavConverter() {
    }

    /**
     * A new formatter on each call, since SimpleDateFormat holds mutable state; the US locale
     * keeps digits ASCII and UTC keeps the device zone out.
     */
    static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** "#RRGGBB" or "#RRGGBBAA" as an ARGB int; a missing colour gives the default blue. */
    static int parseColor(String color) {
        // Only the six hex digits after the hash are read, so a trailing alpha byte is dropped and
        // full opacity forced: #FF000080 gives 0xFFFF0000; non-hex digits make parseInt throw
        // NumberFormatException.
        if (color == null || !color.startsWith("#") || color.length() < 7) return 0xFF3F51B5;
        return 0xFF000000 | Integer.parseInt(color.substring(1, 7), 16);
    }

    // ---------------------------------------------------------------- iCalendar

    static List<JSONObject> eventsFromICalendar(String data) throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        // Null calendar-data, as a resource without that property gives, yields an empty list.
        if (data == null) return events;
        Calendar calendar;
        // The regex removes a line break plus the following space or tab, joining folded lines
        // whether they end in CRLF or LF.
        try {
            // The XML reply leaves folded lines with LF ends, which ical4j does not unfold.
            calendar = new CalendarBuilder().build(new StringReader(data.replaceAll("\\r?\\n[ \\t]", "")));
        } catch (Exception e) {
            throw new IllegalStateException("bad iCalendar", e);
        }
        JSONObject master = null;
        List<Long> excluded = new ArrayList<>();
        // A VEVENT without RECURRENCE-ID is taken as the master; if several appear, the last one
        // read is kept.
        for (Object o : calendar.getComponents(Component.VEVENT)) {
            VEvent vevent = (VEvent) o;
            Property recurrenceId = vevent.getProperty(Property.RECURRENCE_ID);
            if (recurrenceId == null) {
                master = eventFromVEvent(vevent);
                continue;
            }
            // The original start of the replaced instance in ms; a DATE RECURRENCE-ID gives that
            // day's UTC midnight.
            long originalTime = dateMillis(recurrenceId.getValue(), ((net.fortuna.ical4j.model.property.RecurrenceId) recurrenceId).getDate());
            // Every overridden instance is excluded from the master, including cancelled ones.
            excluded.add(originalTime);
            Property status = vevent.getProperty(Property.STATUS);
            // A cancelled instance only removes its time from the series and produces no event of
            // its own.
            if (status != null && "CANCELLED".equals(status.getValue())) continue;
            JSONObject exception = eventFromVEvent(vevent);
            exception.put("originalEventID", exception.getString("eventID"));
            exception.put("originalInstanceTime", originalTime);
            // The id becomes uid_ms, for example abc_1000 for an instance at 1000 ms, so it cannot
            // collide with the master in the sync code or in the resource URL map.
            exception.put("eventID", exception.getString("eventID") + "_" + originalTime);
            events.add(exception);
        }
        if (master != null) {
            if (!excluded.isEmpty()) {
                StringBuilder exdate = new StringBuilder(master.optString("exdate"));
                // Appended after the master's own EXDATE times: exdate 100 with overridden
                // instances at 200 and 300 becomes 100,200,300.
                for (Long time : excluded) exdate.append(exdate.length() == 0 ? "" : ",").append(time);
                master.put("exdate", exdate.toString());
            }
            // The master goes first; when the resource holds only changed instances, just those
            // are returned.
            events.add(0, master);
        }
        return events;
    }

    private static JSONObject eventFromVEvent(VEvent vevent) throws JSONException {
        JSONObject event = new JSONObject();
        // Absent text properties become empty strings, so the sync code always finds each key.
        event.put("eventID", vevent.getUid() != null ? vevent.getUid().getValue() : "");
        event.put("summary", vevent.getSummary() != null ? vevent.getSummary().getValue() : "");
        event.put("location", vevent.getLocation() != null ? vevent.getLocation().getValue() : "");
        event.put("description", vevent.getDescription() != null ? vevent.getDescription().getValue() : "");
        DtStart start = vevent.getStartDate();
        // A DTSTART holding a plain date rather than a date-time marks the whole event as all-day;
        // an event without DTSTART is not all-day and gets no dtstart.
        boolean allDay = start != null && !(start.getDate() instanceof DateTime);
        event.put("allDay", allDay);
        if (start != null) {
            event.put("dtstart", dateMillis(start.getValue(), start.getDate()));
            // All-day times are UTC midnights, so their zone is UTC; a floating time, with neither
            // TZID nor Z, takes the device's default zone id.
            event.put("dtstartTimezone", allDay ? "UTC" : zoneOf(start.getTimeZone(), start.isUtc()));
        }
        // The true argument lets ical4j derive an end from DURATION when DTEND is missing.
        DtEnd end = vevent.getEndDate(true);
        if (end != null) {
            event.put("dtend", dateMillis(end.getValue(), end.getDate()));
            event.put("dtendTimezone", allDay ? "UTC" : zoneOf(end.getTimeZone(), end.isUtc()));
        }
        Property rrule = vevent.getProperty(Property.RRULE);
        // The bare rule value, without an RRULE: prefix, or an empty string for a single event.
        event.put("rrule", rrule != null ? rrule.getValue() : "");
        StringBuilder exdate = new StringBuilder();
        for (Object o : vevent.getProperties(Property.EXDATE)) {
            for (Object d : ((ExDate) o).getDates()) {
                Date date = (Date) d;
                // Date-time exclusions are taken as instants and date ones become UTC midnights,
                // all joined into one comma list across every EXDATE property.
                long ms = date instanceof DateTime ? date.getTime() : dateMillis(date.toString(), date);
                exdate.append(exdate.length() == 0 ? "" : ",").append(ms);
            }
        }
        event.put("exdate", exdate.toString());
        JSONArray alarms = new JSONArray();
        for (Object o : vevent.getAlarms()) {
            VAlarm alarm = (VAlarm) o;
            // Alarms without a relative duration, such as absolute date-time triggers, are left
            // out.
            if (alarm.getTrigger() == null || alarm.getTrigger().getDuration() == null) continue;
            // Triggers before the start are negative durations, so negation gives minutes before:
            // -PT15M gives 15; a trigger after the start is clamped to 0, giving the text 00DT.
            long minutes = -minutesOf(alarm.getTrigger().getDuration());
            JSONObject item = new JSONObject();
            item.put("minutes", Math.max(0, minutes));
            item.put("trigger", trigger((int) Math.max(0, minutes)));
            alarms.put(item);
        }
        event.put("alarms", alarms);
        JSONArray attendees = new JSONArray();
        for (Object o : vevent.getProperties(Property.ATTENDEE)) {
            Attendee attendee = (Attendee) o;
            JSONObject item = new JSONObject();
            String mail = attendee.getValue();
            // The mailto: scheme is removed, matched without regard to case; other URI forms are
            // kept whole.
            item.put("mail", mail.regionMatches(true, 0, "mailto:", 0, 7) ? mail.substring(7) : mail);
            Parameter cn = attendee.getParameter(Parameter.CN);
            item.put("cn", cn != null ? cn.getValue() : "");
            Parameter role = attendee.getParameter(Parameter.ROLE);
            // Missing ROLE and PARTSTAT take the iCalendar defaults REQ-PARTICIPANT and
            // NEEDS-ACTION.
            item.put("role", role != null ? role.getValue() : "REQ-PARTICIPANT");
            Parameter partstat = attendee.getParameter(Parameter.PARTSTAT);
            item.put("partstat", partstat != null ? partstat.getValue() : "NEEDS-ACTION");
            attendees.put(item);
        }
        event.put("attendee", attendees);
        return event;
    }

    /** A DATE value is the UTC midnight of that day, as the calendar provider keeps all-day times. */
    private static long dateMillis(String value, Date date) {
        // A date-time already knows its instant.
        if (date instanceof DateTime) return date.getTime();
        try {
            // Only the first eight characters, in yyyyMMdd form, are read, as UTC midnight.
            return utcFormat("yyyyMMdd").parse(value.substring(0, 8)).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String zoneOf(TimeZone zone, boolean utc) {
        if (zone != null) return zone.getID();
        // Without a zone object the time is UTC when it carries a Z and otherwise read as the
        // device's default zone.
        return utc ? "UTC" : java.util.TimeZone.getDefault().getID();
    }

    private static long minutesOf(TemporalAmount amount) {
        if (amount instanceof java.time.Duration) return ((java.time.Duration) amount).toMinutes();
        java.time.Period period = (java.time.Period) amount;
        // A Period counts each month as 30 days and each year as 12 such months: P1M gives 43200
        // minutes and P2D gives 2880.
        return period.toTotalMonths() * 30L * 1440L + period.getDays() * 1440L;
    }

    /** Minutes before the start as the sync code writes them: "02DB", "01HB", "45MB", "00DT". */
    static String trigger(int minutes) {
        // Only the largest whole unit is kept, rounding down: 1440 gives 01DB, 90 gives 01HB, 45
        // gives 45MB, and 0 or less gives 00DT.
        if (minutes >= 1440) return String.format(Locale.US, "%02d", minutes / 1440) + "DB";
        if (minutes >= 60) return String.format(Locale.US, "%02d", minutes / 60) + "HB";
        if (minutes >= 1) return String.format(Locale.US, "%02d", minutes) + "MB";
        return "00DT";
    }

    static int triggerMinutes(String trigger) {
        // The last two characters are the unit and the rest the count: 01HB gives 60, 45MB gives
        // 45, and 00DT or any other unit gives 0; a count that is not a number, including an empty
        // one, makes parseInt throw.
        int count = Integer.parseInt(trigger.substring(0, trigger.length() - 2));
        switch (trigger.substring(trigger.length() - 2)) {
            case "DB":
                return count * 1440;
            case "HB":
                return count * 60;
            case "MB":
                return count;
            default:
                return 0;
        }
    }

    static String eventToICalendar(JSONObject event) throws JSONException {
        Calendar calendar = new Calendar();
        // The PRODID, VERSION 2.0 and GREGORIAN properties form the calendar header of every
        // written resource.
        calendar.getProperties().add(new ProdId("-//groupware//DAV sync//EN"));
        calendar.getProperties().add(Version.VERSION_2_0);
        calendar.getProperties().add(CalScale.GREGORIAN);
        VEvent vevent = new VEvent();
        vevent.getProperties().add(new Uid(event.getString("eventID")));
        vevent.getProperties().add(new Summary(event.optString("summary")));
        if (!event.optString("location").isEmpty()) vevent.getProperties().add(new Location(event.getString("location")));
        if (!event.optString("description").isEmpty()) vevent.getProperties().add(new Description(event.getString("description")));
        // A missing allDay flag means a timed event.
        boolean allDay = event.optBoolean("allDay");
        long start = event.getLong("dtstart");
        // A missing or null dtend gives a one-hour timed event, or a one-day all-day event once
        // the day is added below.
        long end = event.has("dtend") && !event.isNull("dtend") ? event.getLong("dtend") : start + (allDay ? 0 : 3600000L);
        TimeZone zone = null;
        if (allDay) {
            // The sync code sends the last day of an all-day event; iCalendar ends the day after.
            SimpleDateFormat day = utcFormat("yyyyMMdd");
            try {
                // Both days are formatted in UTC, so a start at UTC midnight keeps its day; the
                // end written is the day after the later of dtend and dtstart, so dtend equal to
                // dtstart gives a one-day event.
                vevent.getProperties().add(new DtStart(new Date(day.format(start))));
                vevent.getProperties().add(new DtEnd(new Date(day.format(Math.max(end, start) + DAY))));
            } catch (ParseException e) {
                throw new IllegalStateException(e);
            }
        } else {
            String zoneId = event.optString("dtstartTimezone");
            TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();
            // Empty or UTC writes UTC date-times; when the registry returns no zone for the id,
            // zone stays null and the times are written in UTC too.
            zone = zoneId.isEmpty() || "UTC".equals(zoneId) ? null : registry.getTimeZone(zoneId);
            vevent.getProperties().add(new DtStart(dateTime(start, zone)));
            vevent.getProperties().add(new DtEnd(dateTime(end, zone)));
        }
        String rrule = event.optString("rrule");
        // The sync code's RRULE: prefix is removed, since the RRule constructor takes the bare
        // rule value.
        if (rrule.startsWith("RRULE:")) rrule = rrule.substring(6);
        if (!rrule.isEmpty()) {
            try {
                vevent.getProperties().add(new RRule(rrule));
            } catch (ParseException e) {
                throw new IllegalStateException(e);
            }
        }
        String exdate = event.optString("exdate");
        if (!exdate.isEmpty()) {
            // All-day exclusions are written as DATE values and others as UTC date-times, matching
            // the kind of DTSTART written above.
            DateList dates = new DateList(allDay ? Value.DATE : Value.DATE_TIME);
            if (!allDay) dates.setUtc(true);
            // Accepts either form the sync code sends, milliseconds or iCalendar text, through
            // exdateMillis.
            for (long time : exdateMillis(exdate)) {
                try {
                    dates.add(allDay ? new Date(utcFormat("yyyyMMdd").format(time)) : dateTime(time, null));
                } catch (ParseException e) {
                    throw new IllegalStateException(e);
                }
            }
            vevent.getProperties().add(new ExDate(dates));
        }
        JSONArray alarms = event.optJSONArray("alarms");
        for (int i = 0; alarms != null && i < alarms.length(); i++) {
            // Minutes come from the trigger text, not the minutes field: 01HB becomes a duration
            // of minus 60 minutes, firing an hour before the start.
            int minutes = triggerMinutes(alarms.getJSONObject(i).getString("trigger"));
            VAlarm alarm = new VAlarm(java.time.Duration.ofMinutes(-minutes));
            alarm.getProperties().add(Action.DISPLAY);
            // A DISPLAY alarm needs a DESCRIPTION in iCalendar, so the event summary is used.
            alarm.getProperties().add(new Description(event.optString("summary")));
            vevent.getAlarms().add(alarm);
        }
        JSONArray attendees = event.optJSONArray("attendee");
        for (int i = 0; attendees != null && i < attendees.length(); i++) {
            JSONObject item = attendees.getJSONObject(i);
            // URI.create throws IllegalArgumentException when the mail text cannot form a valid
            // URI.
            Attendee attendee = new Attendee(URI.create("mailto:" + item.optString("mail")));
            if (!item.optString("cn").isEmpty()) attendee.getParameters().add(new Cn(item.getString("cn")));
            // A missing role or partstat is written with the same defaults the reader assumes.
            attendee.getParameters().add(new Role(item.optString("role", "REQ-PARTICIPANT")));
            attendee.getParameters().add(new PartStat(item.optString("partstat", "NEEDS-ACTION")));
            vevent.getProperties().add(attendee);
        }
        calendar.getComponents().add(vevent);
        // A VTIMEZONE is added only for a named zone, so the TZID on DTSTART and DTEND is defined
        // in the same calendar.
        if (zone != null) calendar.getComponents().add(zone.getVTimeZone());
        return calendar.toString();
    }

    private static DateTime dateTime(long ms, TimeZone zone) {
        // With no zone the time is written as UTC, ending in Z.
        DateTime dateTime = new DateTime(ms);
        if (zone != null) dateTime.setTimeZone(zone);
        else dateTime.setUtc(true);
        return dateTime;
    }

    /** EXDATE as the sync code sends it: milliseconds, or the calendar provider's iCalendar text. */
    static List<Long> exdateMillis(String exdate) {
        List<Long> times = new ArrayList<>();
        // Each comma token is cut to the text after its last semicolon and then after its last
        // colon, so TZID=x:yyyyMMddTHHmmss keeps only the date-time part.
        for (String token : exdate.split(",")) {
            token = token.trim();
            if (token.contains(";")) token = token.substring(token.lastIndexOf(';') + 1);
            if (token.contains(":")) token = token.substring(token.lastIndexOf(':') + 1);
            // Empty tokens, from doubled or trailing commas, are skipped.
            if (token.isEmpty()) continue;
            try {
                // More than eight digits is read as ms, exactly eight characters as a UTC date,
                // and anything else as a UTC yyyyMMddTHHmmss time with any Z removed; a token
                // fitting none throws.
                if (token.length() > 8 && token.matches("\\d+")) times.add(Long.parseLong(token));
                else if (token.length() == 8) times.add(utcFormat("yyyyMMdd").parse(token).getTime());
                else times.add(utcFormat("yyyyMMdd'T'HHmmss").parse(token.replace("Z", "")).getTime());
            } catch (ParseException e) {
                throw new IllegalStateException(e);
            }
        }
        return times;
    }

    // ---------------------------------------------------------------- vCard

    static List<JSONObject> cardsFromVCard(String data) throws JSONException {
        List<JSONObject> cards = new ArrayList<>();
        if (data == null) return cards;
        // One resource may hold several cards, and each becomes its own JSON object.
        for (VCard vcard : Ezvcard.parse(data).all()) {
            JSONObject card = new JSONObject();
            card.put("vcardID", vcard.getUid() != null ? vcard.getUid().getValue() : "");
            Revision rev = vcard.getRevision();
            // updatedAt is a decimal string of epoch ms, or 0 when REV is missing.
            card.put("updatedAt", rev != null && rev.getValue() != null
                    ? String.valueOf(java.time.Instant.from(rev.getValue()).toEpochMilli()) : "0");
            RawProperty kind = vcard.getExtendedProperty("X-ADDRESSBOOKSERVER-KIND");
            // A group is recognised by a KIND of group or by the X-ADDRESSBOOKSERVER-KIND
            // extension with the value group, in any case.
            boolean group = (vcard.getKind() != null && vcard.getKind().isGroup())
                    || (kind != null && "group".equalsIgnoreCase(kind.getValue()));
            String fn = vcard.getFormattedName() != null ? vcard.getFormattedName().getValue() : "";
            if (group) {
                List<String> members = new ArrayList<>();
                // Members from MEMBER and from the extension are joined into one list, with
                // urn:uuid: prefixes removed so entries are bare vcardIDs.
                for (Member member : vcard.getMembers()) members.add(uidOf(member.getUri()));
                for (RawProperty member : vcard.getExtendedProperties("X-ADDRESSBOOKSERVER-MEMBER")) members.add(uidOf(member.getValue()));
                card.put("group", true);
                card.put("n", fn);
                card.put("member", String.join(",", members));
                cards.add(card);
                continue;
            }
            StructuredName sn = vcard.getStructuredName();
            if (sn != null) {
                // The five name parts in vCard order; several additional names, prefixes or
                // suffixes are joined by spaces into one field.
                card.put("n", clean(sn.getFamily()) + ";" + clean(sn.getGiven()) + ";" + clean(String.join(" ", sn.getAdditionalNames()))
                        + ";" + clean(String.join(" ", sn.getPrefixes())) + ";" + clean(String.join(" ", sn.getSuffixes())));
            } else {
                card.put("n", clean(fn));
            }
            card.put("fn", fn);
            List<String> tels = new ArrayList<>();
            for (Telephone tel : vcard.getTelephoneNumbers()) {
                // A TEL given as a URI rather than text falls back to the URI's text.
                String number = tel.getText() != null ? tel.getText() : String.valueOf(tel.getUri());
                // A group label turns the entry into the three-field labelled form; otherwise it
                // is type;number.
                tels.add(entry(vcard, tel, telType(tel.getTypes()), clean(number)));
            }
            card.put("tel", String.join(",", tels));
            List<String> emails = new ArrayList<>();
            for (Email email : vcard.getEmails()) {
                String type = "WORK";
                for (EmailType t : email.getTypes()) {
                    // Any HOME type makes the email HOME; every other email is WORK.
                    if (t.equals(EmailType.HOME)) type = "HOME";
                }
                emails.add(entry(vcard, email, type, clean(email.getValue())));
            }
            card.put("email", String.join(",", emails));
            List<String> adrs = new ArrayList<>();
            for (Address adr : vcard.getAddresses()) {
                String type = "OTHER";
                for (AddressType t : adr.getTypes()) {
                    // The last HOME or WORK type wins; with neither the address is OTHER.
                    if (t.equals(AddressType.HOME)) type = "HOME";
                    else if (t.equals(AddressType.WORK)) type = "WORK";
                }
                // Fields 1 and 2 stay empty, putting street at index 3 and country at 8, the
                // positions cardToVCard reads back.
                adrs.add(type + ";;;" + clean(adr.getStreetAddress()) + ";" + clean(adr.getPoBox()) + ";" + clean(adr.getLocality())
                        + ";" + clean(adr.getRegion()) + ";" + clean(adr.getPostalCode()) + ";" + clean(adr.getCountry()));
            }
            card.put("adr", String.join(",", adrs));
            if (vcard.getOrganization() != null) {
                List<String> org = vcard.getOrganization().getValues();
                // Only the first two organization values are kept, as company and department; a
                // missing one is empty.
                card.put("org", clean(org.isEmpty() ? "" : org.get(0)) + ";" + clean(org.size() > 1 ? org.get(1) : ""));
            }
            if (!vcard.getTitles().isEmpty()) card.put("title", clean(vcard.getTitles().get(0).getValue()));
            List<String> impps = new ArrayList<>();
            for (Impp impp : vcard.getImpps()) impps.add(clean(impp.getProtocol()) + ";" + clean(impp.getHandle()));
            card.put("impp", String.join(",", impps));
            List<String> urls = new ArrayList<>();
            for (Url url : vcard.getUrls()) {
                // A URL without TYPE takes the fixed homepage label text shown here as its type.
                urls.add(entry(vcard, url, url.getType() != null ? url.getType().toUpperCase(Locale.US) : "_$!<HomePage>!$_", clean(url.getValue())));
            }
            card.put("url", String.join(",", urls));
            Birthday bday = vcard.getBirthday();
            if (bday != null && bday.getDate() != null) card.put("bday", yyyyMMdd(bday.getDate()));
            if (!vcard.getNotes().isEmpty()) card.put("note", vcard.getNotes().get(0).getValue());
            if (vcard.getNickname() != null && !vcard.getNickname().getValues().isEmpty()) {
                card.put("nickname", vcard.getNickname().getValues().get(0));
            }
            List<String> dates = new ArrayList<>();
            for (RawProperty date : vcard.getExtendedProperties("X-ABDATE")) {
                String label = labelOf(vcard, date);
                // Dashes are removed, so yyyy-MM-dd becomes yyyyMMdd; a date without a label takes
                // the fixed Other label text.
                dates.add((label != null ? clean(label) : "_$!<Other>!$_") + ";" + date.getValue().replace("-", "") + ";" + LABEL);
            }
            if (vcard.getAnniversary() != null && vcard.getAnniversary().getDate() != null) {
                // A standard ANNIVERSARY follows the labelled dates, under the fixed Anniversary
                // label text.
                dates.add("_$!<Anniversary>!$_;" + yyyyMMdd(vcard.getAnniversary().getDate()) + ";" + LABEL);
            }
            card.put("anniversary", String.join(",", dates));
            // Only photos given by URL are read and inline photo data is not carried; with several
            // URL photos the last is kept.
            for (Photo photo : vcard.getPhotos()) {
                if (photo.getUrl() != null) {
                    String type = photo.getContentType() != null ? photo.getContentType().getExtension() : "jpeg";
                    card.put("photo", type + ";" + photo.getUrl());
                }
            }
            cards.add(card);
        }
        return cards;
    }

    private static String uidOf(String uri) {
        // A null URI gives an empty id; other URIs without the prefix stay unchanged.
        return uri == null ? "" : uri.startsWith("urn:uuid:") ? uri.substring(9) : uri;
    }

    /** The separators of the card JSON cannot stand inside a value. */
    private static String clean(String value) {
        // Separators become spaces: a,b;c gives a b c.
        return value == null ? "" : value.replace(",", " ").replace(";", " ").replace("\n", " ");
    }

    private static String yyyyMMdd(Temporal date) {
        // Reads year, month and day from any temporal with those fields, such as a LocalDate or
        // date-time, giving eight digits.
        return LocalDate.of(date.get(ChronoField.YEAR), date.get(ChronoField.MONTH_OF_YEAR), date.get(ChronoField.DAY_OF_MONTH))
                .format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static String telType(List<TelephoneType> types) {
        // FAX or PAGER anywhere wins at once. Otherwise CELL beats HOME and HOME beats WORK: types
        // HOME then CELL give CELL, CELL then HOME stay CELL, and WORK then HOME give HOME.
        String type = "OTHER";
        for (TelephoneType t : types) {
            if (t.equals(TelephoneType.FAX)) return "FAX";
            if (t.equals(TelephoneType.PAGER)) return "PAGER";
            if (t.equals(TelephoneType.CELL)) type = "CELL";
            else if (t.getValue().equalsIgnoreCase("iphone")) type = "IPHONE";
            else if (t.getValue().equalsIgnoreCase("main")) type = "MAIN";
            else if (t.equals(TelephoneType.HOME) && !type.equals("CELL")) type = "HOME";
            else if (t.equals(TelephoneType.WORK) && type.equals("OTHER")) type = "WORK";
        }
        return type;
    }

    /** "TYPE;value", or "label;value;X-ABLabel" when an X-ABLabel of the property's group names it. */
    private static String entry(VCard vcard, VCardProperty property, String type, String value) {
        String label = labelOf(vcard, property);
        // The label replaces the type and LABEL is appended: a labelled number gives
        // label;number;X-ABLabel.
        return label != null ? clean(label) + ";" + value + ";" + LABEL : type + ";" + value;
    }

    private static String labelOf(VCard vcard, VCardProperty property) {
        // A label is tied to a property only by a shared group name such as item1, compared
        // without case; the first matching X-ABLabel wins.
        if (property.getGroup() == null) return null;
        for (RawProperty label : vcard.getExtendedProperties(LABEL)) {
            if (property.getGroup().equalsIgnoreCase(label.getGroup())) return label.getValue();
        }
        return null;
    }

    static String cardToVCard(JSONObject card) throws JSONException {
        VCard vcard = new VCard();
        vcard.setUid(new ezvcard.property.Uid(card.getString("vcardID")));
        // A group card keeps only its name and members; the name fills both N and FN.
        if (card.optBoolean("group")) {
            StructuredName groupName = new StructuredName();
            groupName.setFamily(card.optString("n"));
            vcard.setStructuredName(groupName);
            vcard.setFormattedName(card.optString("n"));
            vcard.addExtendedProperty("X-ADDRESSBOOKSERVER-KIND", "group");
            // Each member id is written back as a urn:uuid: URI, the form uidOf strips when
            // reading.
            for (String member : entries(card, "member")) vcard.addExtendedProperty("X-ADDRESSBOOKSERVER-MEMBER", "urn:uuid:" + member);
            vcard.setRevision(Revision.now());
            // Written as vCard 3.0 without a PRODID line.
            return Ezvcard.write(vcard).version(VCardVersion.V3_0).prodId(false).go();
        }
        // Four extra separators and the -1 limit guarantee at least five fields: Family;Given
        // gives Family, Given and three empty parts.
        String[] n = (card.optString("n") + ";;;;").split(";", -1);
        StructuredName sn = new StructuredName();
        sn.setFamily(noNull(n[0]));
        sn.setGiven(noNull(n[1]));
        if (!noNull(n[2]).isEmpty()) sn.getAdditionalNames().add(noNull(n[2]));
        if (!noNull(n[3]).isEmpty()) sn.getPrefixes().add(noNull(n[3]));
        if (!noNull(n[4]).isEmpty()) sn.getSuffixes().add(noNull(n[4]));
        vcard.setStructuredName(sn);
        // Without fn the formatted name is given then family, trimmed when one is empty.
        vcard.setFormattedName(!card.optString("fn").isEmpty() ? card.getString("fn") : (noNull(n[1]) + " " + noNull(n[0])).trim());
        // One counter for the whole card, shared by telephone, email, URL and date labels.
        Map<String, Integer> counter = new HashMap<>();
        for (String entry : entries(card, "tel")) {
            String[] f = entry.split(";", -1);
            // An entry without a value field is dropped.
            if (f.length < 2 || noNull(f[1]).isEmpty()) continue;
            Telephone tel = new Telephone(f[1]);
            // Three or more fields mean field 0 is a custom label; otherwise field 0 is a type,
            // lower-cased, with IPHONE mapped to the iphone type.
            if (f.length > 2) label(vcard, tel, f[0], counter);
            else if (f[0].equals("IPHONE")) tel.getTypes().add(TelephoneType.get("iphone"));
            else tel.getTypes().add(TelephoneType.get(f[0].toLowerCase(Locale.US)));
            vcard.addTelephoneNumber(tel);
        }
        for (String entry : entries(card, "email")) {
            String[] f = entry.split(";", -1);
            if (f.length < 2 || noNull(f[1]).isEmpty()) continue;
            Email email = new Email(f[1]);
            if (f.length > 2) label(vcard, email, f[0], counter);
            else email.getTypes().add(EmailType.get(f[0].toLowerCase(Locale.US)));
            vcard.addEmail(email);
        }
        for (String entry : entries(card, "adr")) {
            // Eight extra separators guarantee the nine fields read below even for a short entry.
            String[] f = (entry + ";;;;;;;;").split(";", -1);
            Address adr = new Address();
            adr.setStreetAddress(noNull(f[3]));
            adr.setPoBox(noNull(f[4]));
            adr.setLocality(noNull(f[5]));
            adr.setRegion(noNull(f[6]));
            adr.setPostalCode(noNull(f[7]));
            adr.setCountry(noNull(f[8]));
            // Field 0 is the type, lower-cased, such as HOME giving home.
            adr.getTypes().add(AddressType.get(f[0].toLowerCase(Locale.US)));
            vcard.addAddress(adr);
        }
        for (String entry : entries(card, "url")) {
            String[] f = entry.split(";", -1);
            if (f.length < 2) continue;
            Url url = new Url(f[1]);
            if (f.length > 2) label(vcard, url, f[0], counter);
            else url.setType(f[0].toLowerCase(Locale.US));
            vcard.addUrl(url);
        }
        for (String entry : entries(card, "impp")) {
            String[] f = entry.split(";", -1);
            // The protocol is lower-cased; an entry without a handle field is dropped.
            if (f.length > 1) vcard.addImpp(new Impp(f[0].toLowerCase(Locale.US), f[1]));
        }
        for (String entry : entries(card, "anniversary")) {
            String[] f = entry.split(";", -1);
            if (f.length < 2) continue;
            // Every date entry is written as a labelled X-ABDATE, including one read from
            // ANNIVERSARY with its fixed label text.
            RawProperty date = vcard.addExtendedProperty("X-ABDATE", f[1]);
            label(vcard, date, f[0], counter);
        }
        if (!card.optString("org").isEmpty()) {
            // The added separator guarantees a department field; an empty department writes the
            // company alone.
            String[] org = (card.getString("org") + ";").split(";", -1);
            if (noNull(org[1]).isEmpty()) vcard.setOrganization(noNull(org[0]));
            else vcard.setOrganization(noNull(org[0]), noNull(org[1]));
        }
        if (!card.optString("title").isEmpty()) vcard.addTitle(card.getString("title"));
        if (!card.optString("nickname").isEmpty()) vcard.setNickname(card.getString("nickname"));
        if (!card.optString("note").isEmpty()) vcard.addNote(card.getString("note"));
        // Dashes are removed and only an eight-digit result is written, as a date.
        String bday = card.optString("bday").replace("-", "");
        if (bday.length() == 8) vcard.setBirthday(new Birthday(LocalDate.parse(bday, DateTimeFormatter.BASIC_ISO_DATE)));
        String photo = card.optString("photo");
        if (photo.contains(";")) {
            String type = photo.substring(0, photo.indexOf(';'));
            // The MIME decoder skips line breaks inside the base64 text; a PNG type writes a PNG
            // photo and any other type JPEG.
            byte[] data = Base64.getMimeDecoder().decode(photo.substring(photo.indexOf(';') + 1));
            vcard.addPhoto(new Photo(data, type.equalsIgnoreCase("PNG") ? ImageType.PNG : ImageType.JPEG));
        }
        // REV is set to the time of writing on every card.
        vcard.setRevision(Revision.now());
        return Ezvcard.write(vcard).version(VCardVersion.V3_0).prodId(false).go();
    }

    private static List<String> entries(JSONObject card, String key) {
        List<String> list = new ArrayList<>();
        // Empty pieces from doubled or trailing commas are dropped; a missing key gives an empty
        // list.
        for (String entry : card.optString(key).split(",")) {
            if (!entry.isEmpty()) list.add(entry);
        }
        return list;
    }

    /** Apple's custom-label form: itemN.PROP plus itemN.X-ABLabel. */
    private static void label(VCard vcard, VCardProperty property, String label, Map<String, Integer> counter) {
        // Groups run item1, item2 and so on through the card, so no two labelled properties share
        // a group.
        int item = counter.merge("item", 1, Integer::sum);
        property.setGroup("item" + item);
        vcard.addExtendedProperty(LABEL, label).setGroup("item" + item);
    }

    private static String noNull(String value) {
        // The literal text null is treated as empty, like a real null.
        return value == null || value.equals("null") ? "" : value;
    }
}
