/*
 * Tests the rules by which phone and server stay in step, end to end. Each test places iCalendar
 * events or vCards on the server through DavTestServer and runs the calendar (0) or contacts (1)
 * sync. It then changes rows in the stubbed providers as another app would and syncs again.
 * Finally it reads both the provider columns and the server's files. setUp resets the server and
 * adds the account before every test, which the sync helper needs. localEvent attaches rows to the
 * first calendar a sync created, so each test runs a calendar sync before it adds a local event.
 */
package app.calendar.sync

import android.accounts.Account
import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.content.SyncResult
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.Website
import android.provider.ContactsContract.RawContacts
import app.caldav.CaldavClient
import org.robolectric.RuntimeEnvironment
import contacts.AccountAwareDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.cyvotec.gwoneui.NaonGWApplication

/** The sync rules: up/down decisions, etag comparison, recurring exceptions, vCard and iCalendar conversions. */
@RunWith(RobolectricTestRunner::class)
@Config(application = NaonGWApplication::class)
class DavSyncRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Assigned in setUp; reading it before setUp runs throws.
     */
    private lateinit var account: Account

    @Before
    fun setUp() {
        DavTestServer.reset()
        account = DavTestServer.addAccount(app)
    }

    /**
     * The SyncResult is discarded, so these tests check only what reached the providers and the
     * server.
     */
    private fun sync(type: Int) = SyncAdapter(app, true, type)
        .onPerformSync(account, Bundle(), if (type == 0) CalendarContract.AUTHORITY else ContactsContract.AUTHORITY, null, SyncResult())

    /**
     * Column 0 of every matching row in cursor order; the cursor is closed by use.
     */
    private fun column(uri: Uri, column: String, selection: String? = null): List<String?> =
        app.contentResolver.query(uri, arrayOf(column), selection, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    /**
     * The body carries the event's own properties, CRLF-separated. It must not end in CRLF because
     * one is appended before END:VEVENT. DTSTAMP is fixed, so only the body varies between events.
     */
    private fun ics(uid: String, body: String) = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:$uid\r\n" +
            "DTSTAMP:20250101T000000Z\r\n$body\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"

    /**
     * The instant a number of days from now in iCalendar UTC form. soon(1) is 24 hours ahead, so
     * the test events lie in the future and never fall outside a past-days window.
     */
    private fun soon(days: Int) = java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'").apply {
        timeZone = java.util.TimeZone.getTimeZone("UTC")
    }.format(System.currentTimeMillis() + days * 86400000L)

    /**
     * Takes the _ID of the first calendar row, so it throws unless a calendar sync has already
     * created one. The insert goes through the plain events URI, as a calendar app writes, not the
     * account URI the sync adapter uses.
     */
    private fun localEvent(values: ContentValues): Long {
        val calendarId = column(CalendarContract.Calendars.CONTENT_URI, CalendarContract.Calendars._ID).first()!!
        values.put(Events.CALENDAR_ID, calendarId)
        return ContentUris.parseId(app.contentResolver.insert(Events.CONTENT_URI, values)!!)
    }

    @Test
    fun unchangedEtagKeepsTheLocalRowAndAChangedOneReplacesIt() {
        // The server folds the attendee line inside the name RSVP.
        DavTestServer.putEvent("e1", ics("e1", "DTSTART:${soon(1)}\r\nDTEND:${soon(2)}\r\nSUMMARY:Server\r\n" +
                "ATTENDEE;CN=Anna Müller;CUTYPE=INDIVIDUAL;PARTSTAT=ACCEPTED;ROLE=CHAIR;RSVP=TRUE:mailto:anna@example.com"))
        // The attendee's name reads back whole, so the folded line was joined before the name was
        // parsed.
        sync(0)
        assertEquals(listOf("Anna Müller"), column(CalendarContract.Attendees.CONTENT_URI, CalendarContract.Attendees.ATTENDEE_NAME))
        // single() also proves the download created exactly one event row.
        val id = column(Events.CONTENT_URI, Events._ID).single()!!.toLong()
        // Renamed as the sync adapter, so the row stays clean: only a new server etag may replace it.
        app.contentResolver.update(ContentUris.withAppendedId(AccountAwareDao.accountUri(Events.CONTENT_URI, account), id),
            ContentValues().apply { put(Events.TITLE, "Kept") }, null, null)
        // The server's etag has not changed, so this sync leaves the row alone and the local title
        // survives.
        sync(0)
        assertEquals(listOf("Kept"), column(Events.CONTENT_URI, Events.TITLE))

        // New content gives the file a new etag, and the next sync must replace the row even
        // though it was edited locally.
        DavTestServer.putEvent("e1", ics("e1", "DTSTART:${soon(1)}\r\nDTEND:${soon(2)}\r\nSUMMARY:Changed"))
        sync(0)
        assertEquals(listOf("Changed"), column(Events.CONTENT_URI, Events.TITLE))
    }

    @Test
    fun phoneEventsGoUpAndDeletionsGoBothWays() {
        // One event is later deleted on the server, the other on the phone, so both directions of
        // deletion are tested in a single sync.
        DavTestServer.putEvent("gone", ics("gone", "DTSTART:${soon(1)}\r\nDTEND:${soon(2)}\r\nSUMMARY:Gone"))
        DavTestServer.putEvent("mine", ics("mine", "DTSTART:${soon(3)}\r\nDTEND:${soon(4)}\r\nSUMMARY:Mine"))
        sync(0)
        val now = System.currentTimeMillis()
        // Starts 24 hours from now and ends 25 hours from now (90000000 ms), so it lasts one hour,
        // in a named zone that must reach the server as a TZID.
        localEvent(ContentValues().apply {
            put(Events.TITLE, "Lunch"); put(Events.DTSTART, now + 86400000L); put(Events.DTEND, now + 90000000L)
            put(Events.EVENT_TIMEZONE, "Asia/Seoul")
        })
        // Deleted directly over HTTP, so the phone learns of it only through the sync.
        DavTestServer.send("DELETE", "/davuser/calendar/gone.ics", null)
        val mine = column(Events.CONTENT_URI, Events._ID, "title='Mine'").single()!!
        // Deleted through the plain events URI, as a calendar app does, so the sync must carry the
        // deletion up.
        app.contentResolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, mine.toLong()), null, null)

        sync(0)

        // Only the new local event remains. The server's delete came down, and the phone's deleted
        // event was not downloaded again.
        assertEquals(listOf("Lunch"), column(Events.CONTENT_URI, Events.TITLE))
        // SYNC_DATA2 holds the name the upload gave the event's file on the server, without the
        // .ics suffix.
        val serverId = column(Events.CONTENT_URI, Events.SYNC_DATA2).single()!!
        assertTrue(DavTestServer.get("calendar/$serverId.ics").contains("SUMMARY:Lunch"))
        assertTrue(DavTestServer.get("calendar/$serverId.ics").contains("TZID=Asia/Seoul"))
        // The server no longer has the file the phone deleted.
        assertEquals(404, DavTestServer.send("GET", "/davuser/calendar/mine.ics", null).first)
    }

    @Test
    fun changedInstanceGoesUpAsItsOwnEventAndLeavesTheSeries() {
        // A daily series of five one-hour occurrences, given with DURATION instead of DTEND.
        DavTestServer.putEvent("series", ics("series", "DTSTART:${soon(1)}\r\nDURATION:PT1H\r\nRRULE:FREQ=DAILY;COUNT=5\r\nSUMMARY:Daily"))
        sync(0)
        val parent = column(Events.CONTENT_URI, Events._ID).single()!!.toLong()
        // The third occurrence: the series' first DTSTART plus two days.
        val instance = column(Events.CONTENT_URI, Events.DTSTART).single()!!.toLong() + 2 * 86400000L
        // The calendar app saves a changed instance as an exception row of the series.
        localEvent(ContentValues().apply {
            // The exception row points at the series by ORIGINAL_ID and the occurrence time it
            // replaces. It starts an hour later and lasts an hour.
            put(Events.TITLE, "Moved"); put(Events.ORIGINAL_ID, parent); put(Events.ORIGINAL_INSTANCE_TIME, instance)
            put(Events.DTSTART, instance + 3600000L); put(Events.DTEND, instance + 7200000L); put(Events.EVENT_TIMEZONE, "UTC")
        })

        sync(0)

        val series = DavTestServer.get("calendar/series.ics")
        // The uploaded series now excludes the changed occurrence with an EXDATE.
        assertTrue(series, series.contains("EXDATE"))
        // The moved occurrence has a server file of its own, named in SYNC_DATA2.
        val moved = column(Events.CONTENT_URI, Events.SYNC_DATA2, "title='Moved'").single()!!
        assertTrue(DavTestServer.get("calendar/$moved.ics").contains("SUMMARY:Moved"))
        // Still a single local row with this title, so reading the new file back did not add a
        // duplicate.
        assertEquals(1, column(Events.CONTENT_URI, Events._ID, "title='Moved'").size)
    }

    @Test
    fun allDayEventEndsOnTheDayAfterInICalendar() {
        DavTestServer.putEvent("x", ics("x", "DTSTART:${soon(1)}\r\nDTEND:${soon(2)}\r\nSUMMARY:X"))
        sync(0)
        // Integer division floors to today's UTC midnight before two days are added. For example,
        // 15:00 UTC on day N gives midnight at the start of day N+2.
        val day = (System.currentTimeMillis() / 86400000L + 2) * 86400000L // a UTC midnight two days on
        // An all-day event in UTC covering exactly one day, with DTEND at the next midnight.
        localEvent(ContentValues().apply {
            put(Events.TITLE, "Holiday"); put(Events.ALL_DAY, 1); put(Events.EVENT_TIMEZONE, "UTC")
            put(Events.DTSTART, day); put(Events.DTEND, day + 86400000L)
        })
        sync(0)
        val id = column(Events.CONTENT_URI, Events.SYNC_DATA2, "title='Holiday'").single()!!
        val ics = DavTestServer.get("calendar/$id.ics")
        val date = java.text.SimpleDateFormat("yyyyMMdd").apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        // iCalendar all-day events use DATE values with an exclusive end, so a one-day event has
        // DTEND on the following date.
        assertTrue(ics, ics.contains("DTSTART;VALUE=DATE:" + date.format(day)) && ics.contains("DTEND;VALUE=DATE:" + date.format(day + 86400000L)))
    }

    @Test
    fun editedSeriesGoesUpWithItsOwnLength() {
        val start = soon(1)
        // A weekly series of three two-hour occurrences, given with DURATION instead of DTEND.
        DavTestServer.putEvent("walk", ics("walk", "DTSTART:$start\r\nDURATION:PT2H\r\nRRULE:FREQ=WEEKLY;COUNT=3\r\nSUMMARY:Walk"))
        sync(0)
        val id = column(Events.CONTENT_URI, Events._ID).single()!!.toLong()
        // Edited through the plain URI, as a calendar app would, so the series becomes a local
        // change to upload.
        app.contentResolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, id), ContentValues().apply { put(Events.TITLE, "Long walk") }, null, null)
        sync(0)
        val utc = java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'").apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        val ics = DavTestServer.get("calendar/walk.ics")
        // The upload must carry a DTEND two hours after the original DTSTART, derived from the
        // series' duration. For example, a start at 09:00:00Z gives DTEND at 11:00:00Z.
        assertTrue(ics, ics.contains("SUMMARY:Long walk") && ics.contains("DTEND:" + utc.format(utc.parse(start).time + 7200000L)))
    }

    @Test
    fun vCardLabelsGroupsAndCardsConvertBothWays() {
        // The card has a phone number whose custom label is attached through the item1 group
        // prefix, a HOME e-mail, a WORK address whose last field is a country code, a two-part ORG
        // and an IMPP handle.
        DavTestServer.putCard("a", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:a\r\nFN:Ann Lee\r\nN:Lee;Ann;;;\r\n" +
                "item1.TEL:555-0100\r\nitem1.X-ABLabel:Car\r\nEMAIL;TYPE=HOME:ann@example.com\r\n" +
                "ADR;TYPE=WORK:;;1 Main St;Seoul;;04524;82\r\nORG:Acme;Sales\r\nIMPP:xmpp:ann@chat.example\r\nEND:VCARD\r\n")
        // A group card in the X-ADDRESSBOOKSERVER form, whose one member is the first card, named
        // by its UID.
        DavTestServer.putCard("g", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:g\r\nFN:Team\r\nN:Team;;;;\r\n" +
                "X-ADDRESSBOOKSERVER-KIND:group\r\nX-ADDRESSBOOKSERVER-MEMBER:urn:uuid:a\r\nEND:VCARD\r\n")
        sync(1)
        // Downloaded: custom label, typed e-mail, address with the country code mapped, group and membership.
        assertEquals(listOf("Car"), column(ContactsContract.Data.CONTENT_URI, Phone.LABEL, "mimetype='${Phone.CONTENT_ITEM_TYPE}'"))
        assertEquals(listOf(Email.TYPE_HOME.toString()), column(ContactsContract.Data.CONTENT_URI, Email.TYPE, "mimetype='${Email.CONTENT_ITEM_TYPE}'"))
        // data10 is the postal address country column; it holds the country name the numeric code
        // was mapped to.
        assertEquals(listOf("대한민국"), column(ContactsContract.Data.CONTENT_URI, "data10", "mimetype='vnd.android.cursor.item/postal-address_v2'"))
        assertEquals(listOf("Team"), column(ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups.TITLE))
        // Exactly one membership row: the first card in the group.
        assertEquals(1, column(ContactsContract.Data.CONTENT_URI, "_id", "mimetype='${GroupMembership.CONTENT_ITEM_TYPE}'").size)

        // Edited on the phone: the card goes up with the label in Apple's form.
        val raw = column(RawContacts.CONTENT_URI, RawContacts._ID, "sync1='a'").single()!!
        // An e-mail with a custom label, inserted through the plain data URI as a contacts app
        // would, so the contact becomes dirty.
        app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, raw.toLong()); put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
            put(Email.ADDRESS, "ann@work.example"); put(Email.TYPE, Email.TYPE_CUSTOM); put(Email.LABEL, "Office")
        })
        sync(1)
        val card = DavTestServer.get("contacts/a.vcf")
        // The label is matched ignoring case, so the check does not depend on how the property
        // name is cased.
        assertTrue(card, card.contains("ann@work.example") && card.contains("X-ABLabel:Office", ignoreCase = true))
        // Fields the phone did not touch survive the round trip: the N parts and the IMPP handle.
        assertTrue(card, card.contains("N:Lee;Ann") && card.contains("xmpp:ann@chat.example"))
        // After the upload the contact's DIRTY flag is no longer 1.
        assertFalse(column(RawContacts.CONTENT_URI, RawContacts.DIRTY, "_id=$raw").contains("1"))
        // The group was neither duplicated nor lost by the second sync.
        assertEquals(listOf("Team"), column(ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups.TITLE))
    }

    @Test
    fun groupCardGoesUpAndComesBackAsAGroupWithItsMembers() {
        // The member card is placed first. The group card is then written through
        // CaldavClient.putContact from JSON with the group flag, name and member, so the test
        // downloads the format that client uploads.
        DavTestServer.putCard("crewmate", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:crewmate\r\nFN:Mate\r\nN:Mate;;;;\r\nEND:VCARD\r\n")
        CaldavClient.create("http", DavTestServer.HOST, "").putContact(DavTestServer.USER, DavTestServer.PASSWORD,
            org.json.JSONObject().put("vcardID", "crew").put("group", true).put("n", "Crew").put("member", "crewmate"))
        sync(1)
        assertEquals(listOf("Crew"), column(ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups.TITLE))
        // The group card itself does not become a raw contact; only the member does.
        assertEquals(listOf("crewmate"), column(RawContacts.CONTENT_URI, RawContacts.SYNC1))
        assertEquals(1, column(ContactsContract.Data.CONTENT_URI, "_id", "mimetype='${GroupMembership.CONTENT_ITEM_TYPE}'").size)
    }

    @Test
    fun blogAddressWithoutLabelGoesUp() {
        // A card with no website, to which the phone then adds a blog URL of a built-in type that
        // carries no label.
        DavTestServer.putCard("blogger", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:blogger\r\nFN:Bo Kim\r\nN:Kim;Bo;;;\r\nEND:VCARD\r\n")
        sync(1)
        app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, column(RawContacts.CONTENT_URI, RawContacts._ID, "sync1='blogger'").single()!!.toLong())
            put(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE); put(Website.URL, "https://blog.example"); put(Website.TYPE, Website.TYPE_BLOG)
        })
        sync(1)
        assertTrue(DavTestServer.get("contacts/blogger.vcf").contains("https://blog.example"))
    }

    @Test
    fun phoneEditKeepsTheCardsNameAndACardWithNoNamePartsSyncs() {
        // Three cards: two with filled N parts, and one whose N parts are all empty, leaving only
        // FN and ORG.
        DavTestServer.putCard("lukas", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:lukas\r\nFN:Lukas Jäger\r\nN:Jäger;Lukas;;;\r\nEND:VCARD\r\n")
        DavTestServer.putCard("namgung", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:namgung\r\nFN:남궁 민수\r\nN:남궁;민수;;;\r\nEND:VCARD\r\n")
        DavTestServer.putCard("saebyeok", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:saebyeok\r\nFN:새벽상사\r\nN:;;;;\r\nORG:새벽상사\r\nEND:VCARD\r\n")
        sync(1)
        // Adds a mobile number to the first two cards only, so just those become dirty.
        for (uid in listOf("lukas", "namgung")) app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, column(RawContacts.CONTENT_URI, RawContacts._ID, "sync1='$uid'").single()!!.toLong())
            put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE); put(Phone.NUMBER, "010-5555-0101"); put(Phone.TYPE, Phone.TYPE_MOBILE)
        })

        sync(1)

        // The phone holds each card's FN, and an edit sends it up unchanged.
        assertEquals(listOf("Lukas Jäger", "남궁 민수", "새벽상사"),
            column(ContactsContract.Data.CONTENT_URI, StructuredName.DISPLAY_NAME, "mimetype='${StructuredName.CONTENT_ITEM_TYPE}'").sortedBy { it })
        // The upload keeps FN as the card had it and adds the new number.
        assertTrue(DavTestServer.get("contacts/lukas.vcf").let { it.contains("FN:Lukas Jäger") && it.contains("010-5555-0101") })
        assertTrue(DavTestServer.get("contacts/namgung.vcf").contains("FN:남궁 민수"))

        // Deletes the card with no name parts on the server; the next sync must remove its raw
        // contact and keep the other two.
        DavTestServer.send("DELETE", "/davuser/contacts/saebyeok.vcf", null)
        sync(1)
        assertEquals(listOf("lukas", "namgung"), column(RawContacts.CONTENT_URI, RawContacts.SYNC1).sortedBy { it })
        // Removes the two remaining cards from the server.
        for (name in listOf("lukas", "namgung")) DavTestServer.send("DELETE", "/davuser/contacts/$name.vcf", null)
    }

    @Test
    fun contactDeletedOnEitherSideGoesOnTheOther() {
        // Written by another client: the card's file name is not its UID.
        DavTestServer.putCard("hong", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:hong-gildong\r\nFN:홍길동\r\nN:홍;길동;;;\r\nEND:VCARD\r\n")
        // This card is later deleted on the server, while the other is edited on the phone in the
        // same round.
        DavTestServer.putCard("b", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:b\r\nFN:B\r\nN:B;;;;\r\nEND:VCARD\r\n")
        sync(1)
        // Neither card has an ADR, so no postal address rows may appear.
        assertEquals(0, column(ContactsContract.Data.CONTENT_URI, "_id", "mimetype='vnd.android.cursor.item/postal-address_v2'").size)
        // The raw contact is found by the card's UID, which differs from its file name.
        val a = column(RawContacts.CONTENT_URI, RawContacts._ID, "sync1='hong-gildong'").single()!!
        // Adds a HOME e-mail through the plain URI, making the contact dirty.
        app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, a.toLong()); put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
            put(Email.ADDRESS, "hong@example.com"); put(Email.TYPE, Email.TYPE_HOME)
        })
        DavTestServer.send("DELETE", "/davuser/contacts/b.vcf", null)

        sync(1)

        // The edit goes up to the card's own file with the name as the phone holds it; the server's delete comes down.
        val card = DavTestServer.get("contacts/hong.vcf")
        // The edit went up to the file the card came from, not to one named after its UID.
        assertTrue(card, card.contains("hong@example.com") && card.contains("FN:홍길동"))
        // Only the edited contact remains, since the server's delete of the other came down.
        assertEquals(listOf("hong-gildong"), column(RawContacts.CONTENT_URI, RawContacts.SYNC1))

        // Deleted through the plain URI, as a contacts app would, so the sync must remove the file
        // on the server.
        app.contentResolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, a.toLong()), null, null)
        sync(1)

        // The server answers 404 for the deleted card's file, and no raw contact is left on the
        // phone.
        assertEquals(404, DavTestServer.send("GET", "/davuser/contacts/hong.vcf", null).first)
        assertEquals(emptyList<String>(), column(RawContacts.CONTENT_URI, RawContacts.SYNC1))
    }
}
