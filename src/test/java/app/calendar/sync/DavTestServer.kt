package app.calendar.sync

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.provider.CalendarContract
import android.provider.ContactsContract
import app.store.SettingsStore
import com.honorscredit.groupware.R
import devicestubs.CalendarProviderStub
import devicestubs.ContactsProviderStub
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import java.io.File

/**
 * The Radicale server of tools/dav-server.sh (started here when it is not running), emptied before
 * each test, and the phone side: the device providers' stand-ins and the DAV account as the
 * settings screen saves it.
 */
object DavTestServer {
    /**
     * Host and port with no scheme; the account stores the scheme separately.
     */
    const val HOST = "127.0.0.1:5232"
    const val USER = "davuser"
    const val PASSWORD = "davpass"
    /**
     * A single client reused for every request.
     */
    private val http = OkHttpClient()

    fun reset() {
        val script = File("tools/dav-server.sh")
        // The script path is relative, so tests must run with the project root as working
        // directory. A nonzero exit throws IllegalStateException with the message.
        check(ProcessBuilder("bash", script.path).inheritIO().start().waitFor() == 0) { "DAV server did not start" }
        // The DELETE statuses are not checked, so a collection that is already missing does not
        // stop the reset.
        send("DELETE", "/$USER/calendar/", null)
        send("DELETE", "/$USER/contacts/", null)
        // The second run must also exit 0; here a failure throws without a custom message.
        check(ProcessBuilder("bash", script.path).inheritIO().start().waitFor() == 0)
        // New stub instances under the real authorities, so content resolver calls from both the
        // app and the tests reach them.
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
    }

    /**
     * A null body sends no request body, as for GET and DELETE. The media type defaults to
     * text/calendar with UTF-8. The response is closed by use once its code and body text are
     * read.
     */
    fun send(method: String, path: String, body: String?, type: String = "text/calendar"): Pair<Int, String> {
        val request = Request.Builder().url("http://$HOST$path")
            .method(method, body?.toRequestBody("$type; charset=utf-8".toMediaType()))
            .header("Authorization", Credentials.basic(USER, PASSWORD)).build()
        http.newCall(request).execute().use { return it.code to it.body!!.string() }
    }

    /**
     * Throws unless the server answers with a 2xx status.
     */
    fun putEvent(name: String, ics: String) = check(send("PUT", "/$USER/calendar/$name.ics", ics).first in 200..299)
    fun putCard(name: String, vcf: String) = check(send("PUT", "/$USER/contacts/$name.vcf", vcf, "text/vcard").first in 200..299)
    /**
     * Returns the body even for an error status; callers that need the status use send.
     */
    fun get(path: String) = send("GET", "/$USER/$path", null).second

    /** The DAV account with its server, as the settings screen's sign-in saves it. */
    fun addAccount(context: Context, password: String = PASSWORD): Account {
        // Named after the server user and typed with the app's DAV account type from resources.
        val account = Account(USER, context.getString(R.string.davserver_account_type))
        val accountManager = AccountManager.get(context)
        // The password argument becomes the account's stored password, so a test can pass a
        // different one to make the server refuse.
        accountManager.addAccountExplicitly(account, password, null)
        accountManager.setUserData(account, "protocol", "http")
        // The url holds host and port together, which leaves the port field empty.
        accountManager.setUserData(account, "url", HOST)
        accountManager.setUserData(account, "port", "")
        // Runs after the user data are in place.
        SettingsStore.setupSync(context)
        return account
    }
}
