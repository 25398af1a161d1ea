/*
 * One DialogInterface click listener serves four kinds of dialog, chosen by the constructor that
 * built it. Each public constructor stores its three arguments in target, value and extra under a
 * fixed kind, and onClick casts them back according to that kind. The cell-phone dialog kind
 * handles the button index itself: it places a call, starts a text message, or turns a contact
 * JSON string into rows for the system contact editor. The web-client and phone-action kinds pass
 * the click straight to static handlers on NAMainViewController and PhoneActionHandler. The input
 * kind reads a number from an EditText, saves it, refreshes the settings list and hides the
 * keyboard.
 */
package app.menu

import android.app.Activity
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import app.menu.CellPhoneSelectDialog.ContactGroup
import app.menu.CellPhoneSelectDialog.ContactItem
import app.plugin.PhoneActionHandler
import app.settings.FidoLoginState
import app.settings.SyncSettingsFragment
import app.store.SettingsStore
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.main.NAMainViewController
import org.json.JSONArray
import org.json.JSONObject

class ClickAction : DialogInterface.OnClickListener {

    companion object {
        /**
         * Used by the CellPhoneSelectDialog constructor, so it selects the call, message and
         * add-contact branch in onClick.
         */
        private const val TYPE_NONE = 0

        // Types
        private const val TYPE_WEB_CLIENT = 1
        private const val TYPE_INPUT = 2
        /**
         * No branch in onClick names this kind, so these clicks reach the else branch and go to
         * PhoneActionHandler.
         */
        private const val TYPE_ACTION_PHONE = 3
    }

    // Fields
    val kind: Int
    /**
     * Always non-null; its runtime type depends on kind, and onClick casts it without checking, so
     * kind and target must match.
     */
    val target: Any
    /**
     * Holds a phone number string, a SyncSettingsFragment or null, depending on which constructor
     * was used.
     */
    val value: Any?
    val extra: Any?

    constructor(target: Activity, extra: NAMainViewController, value: String?) : this(
        TYPE_WEB_CLIENT,
        target,
        value,
        extra
    )

    /**
     * The fragment goes into value and the login state into extra, the reverse of the other
     * constructors' parameter names.
     */
    constructor(target: EditText, value: SyncSettingsFragment, extra: FidoLoginState) : this(
        TYPE_INPUT,
        target,
        value,
        extra
    )

    constructor(target: PhoneActionHandler, extra: Activity, value: String?) : this(
        TYPE_ACTION_PHONE,
        target,
        value,
        extra
    )


    /**
     * Here value is the phone number, and extra is an optional contact JSON string that is read
     * only when the third button is clicked.
     */
    constructor(target: CellPhoneSelectDialog, value: String?, extra: String?) : this(
        TYPE_NONE,
        target,
        value,
        extra
    )


    /**
     * The only place the fields are set; every public constructor forwards here with its own kind
     * constant.
     */
    private constructor(kind: Int, target: Any, value: Any?, extra: Any?) {
        this.kind = kind
        this.target = target
        this.value = value
        this.extra = extra
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            TYPE_NONE -> {
                val cellPhone = target as CellPhoneSelectDialog
                val numberWithComma = value as String?
                val contactJsonString = extra as String?

                // dialog 닫기
                dialog.dismiss()
                // The dialog is already dismissed at this point, so an empty or null number only
                // shows the no-number toast. A which value other than 0, 1 or 2 does nothing.
                if (!numberWithComma.isNullOrEmpty()) {
                    when (which) {
                        0 -> {
                            val tel = "tel:$numberWithComma"
                            val uri = Uri.parse(tel)
                            // ACTION_CALL dials at once instead of opening the dialer, and Android
                            // requires the CALL_PHONE permission for it.
                            val callIt = Intent(Intent.ACTION_CALL, uri)
                            cellPhone.activity.startActivity(callIt)
                        }

                        1 -> {
                            // An sms: URI with ACTION_SENDTO opens a messaging app addressed to
                            // the number, without sending anything.
                            val sms = "sms:$numberWithComma"
                            val smsIt = Intent(Intent.ACTION_SENDTO, Uri.parse(sms))
                            cellPhone!!.activity.startActivity(smsIt)
                        }

                        2 -> {
                            // Stays null if the JSON string is null or empty or fails to parse. In
                            // each of those cases the branch returns below without starting
                            // anything.
                            var contact: ContactGroup?
                            contact = if (!contactJsonString.isNullOrEmpty()) {
                                try {
                                    contact = ContactGroup()
                                    val o = JSONObject(contactJsonString)
                                    // JSON fields missing or null become empty strings. cmpName
                                    // goes into number, deptName into type and positionName into
                                    // label, and these are later written as company, department
                                    // and title.
                                    contact.name =
                                        if (o.isNull("name")) "" else o.getString("name")
                                    contact.number =
                                        if (o.isNull("cmpName")) "" else o.getString("cmpName")
                                    contact.type =
                                        if (o.isNull("deptName")) "" else o.getString("deptName")
                                    contact.label =
                                        if (o.isNull("positionName")) "" else o.getString("positionName")
                                    var emails: JSONArray? = null
                                    var phones: JSONArray? = null
                                    // An absent or null array stays null and its loop is skipped,
                                    // so contacts with no list still go through.
                                    if (!o.isNull("emailList")) emails =
                                        o.getJSONArray("emailList")
                                    if (!o.isNull("phoneNumberList")) phones =
                                        o.getJSONArray("phoneNumberList")
                                    if (emails != null) {
                                        for (idx in 0 until emails.length()) {
                                            val item = emails.getJSONObject(idx)
                                            // Entries from emailList are stored in contact.phones;
                                            // the loop at 201 later writes contact.phones as Email
                                            // rows.
                                            contact.phones.add(
                                                ContactItem(
                                                    if (item.isNull("data")) "" else item.getString(
                                                        "data"
                                                    ), if (item
                                                            .isNull("labelName")
                                                    ) "" else item.getString("labelName"), if (item
                                                            .isNull("type")
                                                    ) "" else item.getString("type")
                                                )
                                            )
                                        }
                                    }
                                    if (phones != null) {
                                        for (idx in 0 until phones.length()) {
                                            val item = phones.getJSONObject(idx)
                                            // Entries from phoneNumberList are stored in
                                            // contact.emails; the loop at 168 writes those as
                                            // Phone rows.
                                            contact.emails.add(
                                                ContactItem(
                                                    if (item.isNull("data")) "" else item.getString(
                                                        "data"
                                                    ), if (item
                                                            .isNull("labelName")
                                                    ) "" else item.getString("labelName"), if (item
                                                            .isNull("type")
                                                    ) "" else item.getString("type")
                                                )
                                            )
                                        }
                                    }
                                    contact
                                } catch (e: Exception) {
                                    // Any parse error, such as a list element that is not an
                                    // object, ends in null, so the whole contact is dropped rather
                                    // than saved in part.
                                    e.printStackTrace()
                                    null
                                }
                            } else null
                            if (contact == null) return
                            val data = ArrayList<ContentValues>()

                            // ACTION_INSERT on Contacts.CONTENT_URI opens the system contact
                            // editor filled with the name and the rows in Insert.DATA, and the
                            // user still has to save.
                            val addContactIntent =
                                Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
                            if (contact.name != "") {
                                addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, contact.name)
                            }
                            for (phone in contact.emails) {
                                val row = ContentValues()
                                row.put(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                                )
                                row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.name)
                                // Tabs are removed before matching, so "CELL\t" still counts as
                                // CELL. This first step turns the text into a local code from 0 to
                                // 6, or -1 for anything else.
                                var type = when (phone.type.replace("\t".toRegex(), "")) {
                                    "CELL" -> 0
                                    "FAX" -> 1
                                    "HOME" -> 2
                                    "IPHONE" -> 3
                                    "OTHER" -> 4
                                    "PAGER" -> 5
                                    "USER" -> 6
                                    else -> -1
                                }
                                // Turns the local code into a Phone.TYPE constant: CELL and IPHONE
                                // become mobile (2), HOME becomes home (1), FAX becomes work fax
                                // (4), PAGER becomes pager (6), OTHER becomes other (7), USER
                                // becomes custom (0), and unknown text becomes work (3).
                                type =
                                    when (type) {
                                        4 -> 7
                                        3, 0 -> 2
                                        1 -> 4
                                        5 -> 6
                                        2 -> 1
                                        6 -> 0
                                        else -> 3
                                    }
                                // Only the custom type (0) uses a LABEL column, so the label text
                                // is written just for USER entries.
                                if (type == 0) {
                                    row.put(ContactsContract.CommonDataKinds.Phone.LABEL, phone.number)
                                }
                                row.put(ContactsContract.CommonDataKinds.Phone.TYPE, type)
                                data.add(row)
                            }
                            for (email in contact.phones) {
                                val row = ContentValues()
                                row.put(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                                )
                                row.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email.name)
                                // The email type text goes through the same two steps: HOME to 0
                                // to Email.TYPE_HOME (1), USER to 1 to TYPE_CUSTOM (0), OTHER to 2
                                // to TYPE_OTHER (3), and anything else to TYPE_WORK (2).
                                val vcardType = when (email.type.replace("\t".toRegex(), "")) {
                                    "HOME" -> 0
                                    "USER" -> 1
                                    "OTHER" -> 2
                                    else -> -1
                                }
                                val emailType = when (vcardType) {
                                    0 -> 1
                                    2 -> 3
                                    1 -> 0
                                    else -> 2
                                }
                                if (emailType == 0) {
                                    row.put(ContactsContract.CommonDataKinds.Email.LABEL, email.number)
                                }
                                row.put(ContactsContract.CommonDataKinds.Email.TYPE, emailType)
                                data.add(row)
                            }
                            // One Organization row is added only if at least one of title, company
                            // or department is non-empty, and empty columns are left out of it.
                            if (contact.label != "" || contact.number != "" || contact.type != "") {
                                val row = ContentValues()
                                row.put(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                                )
                                if (contact.label != "") {
                                    row.put(ContactsContract.CommonDataKinds.Organization.TITLE, contact.label)
                                }
                                if (contact.number != "") {
                                    row.put(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.number)
                                }
                                if (contact.type != "") {
                                    row.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, contact.type)
                                }
                                data.add(row)
                            }
                            // The list is attached even when it is empty; in that case the editor
                            // opens with at most the name filled in.
                            addContactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data)
                            cellPhone.activity.startActivity(addContactIntent)
                        }
                    }
                } else {
                    val activity = cellPhone.activity
                    Toast.makeText(activity, activity.getString(R.string.user_info_toast_no_number), Toast.LENGTH_SHORT).show()
                }
            }

            TYPE_WEB_CLIENT -> {
                val activity = target as Activity
                val mainViewController = extra as NAMainViewController
                // This cast throws if value is null, so this kind needs a non-null string.
                val result = value as String
                // The dialog and the button index go along unchanged, so the handler decides what
                // each button does.
                NAMainViewController.onApkDownloadConfirmed(activity, mainViewController, result, dialog, which)
            }

            TYPE_INPUT -> {
                val editText = target as EditText
                val fragment = value as SyncSettingsFragment
                val fidoLoginState = extra as FidoLoginState
                // Empty input counts as 0. Any other text goes through toInt, which throws on
                // non-digit or out-of-range text before anything is saved.
                val syncPosition = if (editText.text.length == 0) 0 else editText.text.toString().toInt()
                SettingsStore.saveSyncPosition(fragment.hostContext, syncPosition)
                // The same number is kept as a string in the login state, so the stored setting
                // and the in-memory state match.
                fidoLoginState.token = syncPosition.toString()
                // This runs after both updates, so the list redraws with the new value.
                fragment.settingAdapter.notifyDataSetChanged()

                // 자판 숨기기
                val imm = fragment.hostContext.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                // Uses the EditText's window token, so the keyboard opened for that field is the
                // one that closes.
                imm.hideSoftInputFromWindow(editText.windowToken, 0)
            }

            else -> {
                val phone = target as PhoneActionHandler
                val activity = extra as Activity
                val number = value as String?
                PhoneActionHandler.onDialogButtonClick(phone, dialog, which)
            }
        }
    }
}
