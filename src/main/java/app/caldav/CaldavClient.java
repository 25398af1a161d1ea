/*
 * Speaks CalDAV and CardDAV over HTTP, sending Basic credentials with every request and returning
 * or accepting org.json values. Each public method first runs findHomes, which finds the calendar
 * and address book homes once per instance. It then sends PROPFIND or REPORT requests whose
 * multistatus replies are cut into DAV response elements, keeping only properties under a 2xx
 * propstat. Event and card bodies pass through DavConverter. URLs seen while fetching are
 * remembered by UID, so later writes and deletes of the same event or card go to the server's own
 * path rather than one built from the UID.
 */
package app.caldav;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * CalDAV (RFC 4791) and CardDAV (RFC 6352) client of the DAV server the user signs in to. It
 * finds the user's calendar and address book homes from the server's current-user-principal and
 * hands the sync code JSON: calendars, events and cards in the shapes CalendarSync and
 * ContactSyncer read, converted from and to iCalendar and vCard by {@link DavConverter}. A refused
 * user name or password throws {@link AuthException}; other transport failures throw unchecked
 * exceptions, which end the sync run.
 */
public class CaldavClient {
    /**
     * Namespace URIs bound to the prefixes d, c, card, cs and a in request bodies, and matched
     * against reply elements by child and text.
     */
    static final String NS_DAV = "DAV:";
    static final String NS_CALDAV = "urn:ietf:params:xml:ns:caldav";
    static final String NS_CARDDAV = "urn:ietf:params:xml:ns:carddav";
    static final String NS_CS = "http://calendarserver.org/ns/";
    static final String NS_APPLE = "http://apple.com/ns/ical/";
    /**
     * Content type of every XML body sent through the String overload of send.
     */
    private static final MediaType XML = MediaType.get("application/xml; charset=utf-8");

    private final HttpUrl baseUrl;
    /**
     * One HTTP client per instance; a connect taking over 30 seconds or a read stalling over 60
     * seconds ends the call with an IOException, which send rethrows unchecked.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

    /**
     * Null until findHomes has run; findHomes treats a non-null value as proof that discovery is
     * done, so the homes are found at most once per instance.
     */
    private HttpUrl calendarHome;
    private HttpUrl addressBookHome;
    /**
     * Set by getAddressBook or getContacts; putContact and deleteContact look the address book up
     * first while it is still null.
     */
    private HttpUrl addressBookUrl;
    /** Resource URL of each event UID and card UID seen, for writes and deletes. */
    private final Map<String, HttpUrl> resourceUrls = new HashMap<>();

    private CaldavClient(String protocol, String host, String path) {
        // The trailing slash makes the base a directory, so resolving a relative href keeps its
        // last segment; a null path gives the server root, and a malformed URL makes HttpUrl.get
        // throw IllegalArgumentException.
        this.baseUrl = HttpUrl.get(protocol + "://" + host + (path == null ? "" : path) + "/");
    }

    /**
     * Each call builds a new instance, so discovered homes, the address book URL and remembered
     * resource URLs are never shared between instances.
     */
    public static CaldavClient create(String protocol, String host, String path) {
        return new CaldavClient(protocol, host, path);
    }

    public static CaldavClient getInstance(String protocol, String host, String path) {
        return create(protocol, host, path);
    }

    // ---------------------------------------------------------------- login

    /** The account name (the accepted user id), or null when the server refuses the login. */
    public String signIn(String userId, String password) {
        // Only a refused login becomes null; a network failure, a non-multistatus reply or bad XML
        // still throws out of signIn.
        try {
            findHomes(userId, password);
            return userId;
        } catch (AuthException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- calendar

    /** [{calendarID, name, color, syncToken}] of the user's calendars. */
    public JSONArray fetchCalendars(String user, String password) throws JSONException {
        findHomes(user, password);
        JSONArray calendars = new JSONArray();
        // Depth 1 lists the home and its direct members; the home itself and any non-calendar
        // collection are dropped by the resourcetype check below.
        for (Element response : propfind(user, password, calendarHome, 1, "<d:resourcetype/><d:displayname/>"
                + "<cs:getctag/><d:sync-token/><a:calendar-color/>")) {
            Element prop = okProp(response);
            if (prop == null || child(child(prop, NS_DAV, "resourcetype"), NS_CALDAV, "calendar") == null) continue;
            // The href may be absolute or relative to the server; resolving against the home
            // handles both.
            HttpUrl url = calendarHome.resolve(text(response, NS_DAV, "href"));
            // The calendar id is the last non-empty path segment, which calendarUrl later appends
            // to the home again to rebuild the same collection URL.
            String id = collectionName(url);
            JSONObject calendar = new JSONObject();
            calendar.put("calendarID", id);
            String name = text(prop, NS_DAV, "displayname");
            // An empty or missing display name falls back to the id, so every calendar has a name.
            calendar.put("name", name == null || name.isEmpty() ? id : name);
            calendar.put("color", DavConverter.parseColor(text(prop, NS_APPLE, "calendar-color")));
            // The ctag is preferred and the sync token taken only when it is absent; with neither,
            // numericTag gives 0.
            String token = text(prop, NS_CS, "getctag");
            if (token == null) token = text(prop, NS_DAV, "sync-token");
            calendar.put("syncToken", numericTag(token));
            calendars.put(calendar);
        }
        return calendars;
    }

    /** The events of one calendar that overlap startMs..endMs, recurring ones whole. */
    public JSONArray fetchEvents(String user, String password, String calendarId, long startMs, long endMs) throws JSONException {
        findHomes(user, password);
        // The time-range filter takes UTC times in basic form with a trailing Z, so both bounds
        // are formatted in UTC whatever the device zone.
        SimpleDateFormat utc = DavConverter.utcFormat("yyyyMMdd'T'HHmmss'Z'");
        String body = "<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"" + NS_CALDAV + "\">"
                + "<d:prop><d:getetag/><c:calendar-data/></d:prop>"
                + "<c:filter><c:comp-filter name=\"VCALENDAR\"><c:comp-filter name=\"VEVENT\">"
                + "<c:time-range start=\"" + utc.format(startMs) + "\" end=\"" + utc.format(endMs) + "\"/>"
                + "</c:comp-filter></c:comp-filter></c:filter></c:calendar-query>";
        HttpUrl calendarUrl = calendarUrl(calendarId);
        JSONArray events = new JSONArray();
        // Depth 1 makes the REPORT cover the calendar's member resources rather than the
        // collection alone.
        for (Element response : multistatus(send(user, password, "REPORT", calendarUrl, body, "1"))) {
            Element prop = okProp(response);
            if (prop == null) continue;
            HttpUrl href = calendarUrl.resolve(text(response, NS_DAV, "href"));
            // One etag per resource, shared by the master event and every changed instance parsed
            // from that same resource.
            long etag = numericTag(text(prop, NS_DAV, "getetag"));
            for (JSONObject event : DavConverter.eventsFromICalendar(text(prop, NS_CALDAV, "calendar-data"))) {
                event.put("calendarID", calendarId);
                event.put("etag", etag);
                // Changed instances are stored under their derived ids, so every event parsed from
                // one resource maps to the same href.
                resourceUrls.put(event.getString("eventID"), href);
                events.put(event);
            }
        }
        return events;
    }

    /** Stores each event of {"events":[...]} on the server, creating or overwriting it. */
    public void putEvents(String user, String password, JSONObject request) throws JSONException {
        findHomes(user, password);
        JSONArray events = request.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            String eventId = event.getString("eventID");
            // A remembered href wins; otherwise a new resource is named from the event id, for
            // example the calendar URL plus abc.ics for id abc.
            HttpUrl url = resourceUrl(eventId, calendarUrl(event.getString("calendarID")), ".ics");
            Reply reply = send(user, password, "PUT", url,
                    RequestBody.create(DavConverter.eventToICalendar(event), MediaType.get("text/calendar; charset=utf-8")), null);
            // A non-2xx reply throws, so events later in the request are not sent.
            check(reply, url);
        }
    }

    /** [{eventID, etag}] of one stored event. */
    public JSONArray fetchEventInfo(String user, String password, String calendarId, String eventId) throws JSONException {
        findHomes(user, password);
        HttpUrl url = resourceUrl(eventId, calendarUrl(calendarId), ".ics");
        JSONArray info = new JSONArray();
        // Depth 0 asks about the resource alone; a resource the server lacks answers 404, which
        // multistatus turns into IllegalStateException.
        for (Element response : propfind(user, password, url, 0, "<d:getetag/>")) {
            Element prop = okProp(response);
            if (prop == null) continue;
            JSONObject item = new JSONObject();
            item.put("eventID", eventId);
            item.put("etag", numericTag(text(prop, NS_DAV, "getetag")));
            info.put(item);
        }
        return info;
    }

    public void deleteEvent(String user, String password, String calendarId, String eventId) {
        findHomes(user, password);
        delete(user, password, resourceUrl(eventId, calendarUrl(calendarId), ".ics"));
    }

    // ---------------------------------------------------------------- contacts

    /** {adbID, name} of the user's (first) address book. */
    public JSONObject getAddressBook(String user, String password) throws JSONException {
        findHomes(user, password);
        // Depth 1 lists the address book home and its members; only collections whose resourcetype
        // holds a CardDAV addressbook qualify.
        for (Element response : propfind(user, password, addressBookHome, 1, "<d:resourcetype/><d:displayname/>")) {
            Element prop = okProp(response);
            if (prop == null || child(child(prop, NS_DAV, "resourcetype"), NS_CARDDAV, "addressbook") == null) continue;
            // Remembered so that putContact and deleteContact reuse the address book found here.
            addressBookUrl = addressBookHome.resolve(text(response, NS_DAV, "href"));
            JSONObject book = new JSONObject();
            book.put("adbID", collectionName(addressBookUrl));
            book.put("name", text(prop, NS_DAV, "displayname"));
            return book;
        }
        // Reached when the home lists no address book collection at all.
        throw new IllegalStateException("no address book on " + addressBookHome);
    }

    /** Every card (contacts and groups) of the address book. */
    public JSONArray getContacts(String user, String password, String adbID) throws JSONException {
        findHomes(user, password);
        // Built from the given id instead of a lookup; addPathSegment encodes the id and the empty
        // segment adds the trailing slash of a collection.
        addressBookUrl = addressBookHome.newBuilder().addPathSegment(adbID).addPathSegment("").build();
        StringBuilder hrefs = new StringBuilder();
        for (Element response : propfind(user, password, addressBookUrl, 1, "<d:getetag/><d:resourcetype/>")) {
            Element prop = okProp(response);
            // The address book itself answers the depth-1 listing too; skipping any addressbook
            // resourcetype keeps only member cards, whose hrefs go into the multiget body.
            if (prop == null || child(child(prop, NS_DAV, "resourcetype"), NS_CARDDAV, "addressbook") != null) continue;
            hrefs.append("<d:href>").append(text(response, NS_DAV, "href")).append("</d:href>");
        }
        JSONArray cards = new JSONArray();
        // With no member cards an empty array is returned and no REPORT is sent.
        if (hrefs.length() == 0) return cards;
        String body = "<card:addressbook-multiget xmlns:d=\"DAV:\" xmlns:card=\"" + NS_CARDDAV + "\">"
                + "<d:prop><d:getetag/><card:address-data/></d:prop>" + hrefs + "</card:addressbook-multiget>";
        // One multiget REPORT fetches the etag and vCard text of every collected href at once.
        for (Element response : multistatus(send(user, password, "REPORT", addressBookUrl, body, "1"))) {
            Element prop = okProp(response);
            if (prop == null) continue;
            HttpUrl href = addressBookUrl.resolve(text(response, NS_DAV, "href"));
            for (JSONObject card : DavConverter.cardsFromVCard(text(prop, NS_CARDDAV, "address-data"))) {
                // Later putContact and deleteContact calls for this vcardID go to this href.
                resourceUrls.put(card.getString("vcardID"), href);
                cards.put(card);
            }
        }
        return cards;
    }

    /** Stores the card under its vcardID, creating or overwriting it. */
    public void putContact(String user, String password, JSONObject card) throws JSONException {
        if (addressBookUrl == null) getAddressBook(user, password);
        HttpUrl url = resourceUrl(card.getString("vcardID"), addressBookUrl, ".vcf");
        check(send(user, password, "PUT", url,
                RequestBody.create(DavConverter.cardToVCard(card), MediaType.get("text/vcard; charset=utf-8")), null), url);
    }

    public void deleteContact(String user, String password, String vcardID) throws JSONException {
        if (addressBookUrl == null) getAddressBook(user, password);
        delete(user, password, resourceUrl(vcardID, addressBookUrl, ".vcf"));
    }

    // ---------------------------------------------------------------- DAV plumbing

    private void findHomes(String user, String password) {
        // Discovery runs once per instance; calendarHome doubles as its marker.
        if (calendarHome != null) return;
        // Step one asks the base URL for the signed-in user's principal; with no reply, no 2xx
        // propstat or no href, the base URL itself is taken as the principal.
        List<Element> root = propfind(user, password, baseUrl, 0, "<d:current-user-principal/>");
        Element principalProp = root.isEmpty() ? null : okProp(root.get(0));
        String principalHref = principalProp == null ? null : text(child(principalProp, NS_DAV, "current-user-principal"), NS_DAV, "href");
        HttpUrl principal = principalHref == null ? baseUrl : baseUrl.resolve(principalHref);
        // Step two asks the principal for its calendar and address book home sets.
        for (Element response : propfind(user, password, principal, 0,
                "<c:calendar-home-set/><card:addressbook-home-set/>")) {
            Element prop = okProp(response);
            if (prop == null) continue;
            String calendars = text(child(prop, NS_CALDAV, "calendar-home-set"), NS_DAV, "href");
            String books = text(child(prop, NS_CARDDAV, "addressbook-home-set"), NS_DAV, "href");
            // A missing home set resolves the principal's own path, so that home becomes the
            // principal URL.
            addressBookHome = principal.resolve(books != null ? books : principal.encodedPath());
            calendarHome = principal.resolve(calendars != null ? calendars : principal.encodedPath());
        }
        // When the principal answered without any 2xx propstat, both homes fall back to the
        // principal itself.
        if (calendarHome == null) calendarHome = addressBookHome = principal;
    }

    private HttpUrl calendarUrl(String calendarId) {
        // The id is percent-encoded and the empty segment ends the URL with a slash: home
        // /dav/cal/ and id work give /dav/cal/work/.
        return calendarHome.newBuilder().addPathSegment(calendarId).addPathSegment("").build();
    }

    private HttpUrl resourceUrl(String id, HttpUrl collection, String extension) {
        HttpUrl known = resourceUrls.get(id);
        // The path the server reported for this UID takes precedence; a UID never fetched gets
        // collection plus id plus extension.
        return known != null ? known : collection.newBuilder().addPathSegment(id + extension).build();
    }

    private void delete(String user, String password, HttpUrl url) {
        // The cast selects the RequestBody overload with a null body; DELETE sends no Depth
        // header.
        Reply reply = send(user, password, "DELETE", url, (RequestBody) null, null);
        // Already gone on the server counts as deleted.
        if (reply.code != 404) check(reply, url);
    }

    private List<Element> propfind(String user, String password, HttpUrl url, int depth, String props) {
        // All five prefixes are declared in the propfind element, so callers pass bare properties
        // such as <d:getetag/>.
        String body = "<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"" + NS_CALDAV + "\" xmlns:card=\"" + NS_CARDDAV
                + "\" xmlns:cs=\"" + NS_CS + "\" xmlns:a=\"" + NS_APPLE + "\"><d:prop>" + props + "</d:prop></d:propfind>";
        return multistatus(send(user, password, "PROPFIND", url, body, String.valueOf(depth)));
    }

    /**
     * Status and body text copied out while the response is still open, since send closes it
     * before returning.
     */
    static final class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * Wraps the XML text as an application/xml UTF-8 body.
     */
    private Reply send(String user, String password, String method, HttpUrl url, String xml, String depth) {
        return send(user, password, method, url, RequestBody.create(xml, XML), depth);
    }

    private Reply send(String user, String password, String method, HttpUrl url, RequestBody body, String depth) {
        Request.Builder request = new Request.Builder().url(url).method(method, body)
                .header("Authorization", Credentials.basic(user == null ? "" : user, password == null ? "" : password, StandardCharsets.UTF_8));
        if (depth != null) request.header("Depth", depth);
        try (Response response = http.newCall(request.build()).execute()) {
            // For every method, 401 and 403 become AuthException before the caller sees the
            // status.
            if (response.code() == 401 || response.code() == 403) {
                throw new AuthException(method + " " + url + ": " + response.code());
            }
            // Any other status is returned unchecked; callers judge it through check or
            // multistatus.
            return new Reply(response.code(), response.body() == null ? "" : response.body().string());
        } catch (IOException e) {
            // Network failures are rethrown unchecked, keeping IOException out of every public
            // signature.
            throw new UncheckedIOException(method + " " + url, e);
        }
    }

    private static void check(Reply reply, HttpUrl url) {
        // Integer division keeps only the status class: 204 gives 2 and passes, 404 gives 4 and
        // throws.
        if (reply.code / 100 != 2) throw new IllegalStateException(url + ": HTTP " + reply.code);
    }

    private static List<Element> multistatus(Reply reply) {
        // Only 207 Multi-Status is accepted; any other status, including a plain 200, throws.
        if (reply.code != 207) throw new IllegalStateException("expected multistatus, got HTTP " + reply.code);
        List<Element> responses = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets getElementsByTagNameNS match DAV elements whatever prefix
            // the server chose.
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // An external entity or DTD that the reply names is read as empty, never fetched.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // Collects every DAV response element in document order, at any depth of the reply.
            NodeList list = builder.parse(new InputSource(new StringReader(reply.body)))
                    .getElementsByTagNameNS(NS_DAV, "response");
            for (int i = 0; i < list.getLength(); i++) responses.add((Element) list.item(i));
        } catch (Exception e) {
            throw new IllegalStateException("bad multistatus", e);
        }
        return responses;
    }

    /** The prop element of the response's 2xx propstat. */
    private static Element okProp(Element response) {
        // Walks only the direct children of the response, matching propstat by local name.
        for (Node n = response.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "propstat".equals(n.getLocalName())) {
                String status = text((Element) n, NS_DAV, "status");
                // A status line such as HTTP/1.1 200 OK contains a space followed by 2, while
                // HTTP/1.1 404 Not Found does not, so properties the server lacks are skipped.
                if (status != null && status.contains(" 2")) return child((Element) n, NS_DAV, "prop");
            }
        }
        return null;
    }

    static Element child(Element parent, String ns, String name) {
        if (parent == null) return null;
        // Searches all descendants, not only direct children, and returns the first match in
        // document order; a null parent gives null, so lookups can be chained.
        NodeList list = parent.getElementsByTagNameNS(ns, name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    static String text(Element parent, String ns, String name) {
        Element e = child(parent, ns, name);
        // Text is trimmed, so whitespace around an href or status does not reach callers.
        return e == null ? null : e.getTextContent().trim();
    }

    private static String collectionName(HttpUrl url) {
        List<String> segments = url.pathSegments();
        // Walks back past the empty segment of a trailing slash: /dav/cal/work/ has segments dav,
        // cal, work and an empty one, giving work; a path of only slashes gives the empty string.
        for (int i = segments.size() - 1; i >= 0; i--) {
            if (!segments.get(i).isEmpty()) return segments.get(i);
        }
        return "";
    }

    /**
     * The sync code compares and stores etags and sync tokens as numbers, while DAV servers give
     * opaque strings: the same string always maps to the same positive long.
     */
    static long numericTag(String tag) {
        // A missing tag maps to 0.
        if (tag == null) return 0L;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(tag.getBytes(StandardCharsets.UTF_8));
            long value = 0;
            // Seven bytes fill at most 56 bits, so the sign bit is never set and every result lies
            // between 0 and 2^56 minus 1.
            for (int i = 0; i < 7; i++) value = (value << 8) | (digest[i] & 0xff);
            return value;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
