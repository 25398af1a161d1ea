package contactsync;

/**
 * Posts the phone's sync state (the groups and contacts an export wrote to the phone, with their
 * phone ids) to the groupware.
 */
public class ContactsUploadRequest extends ContactsSyncRequest {

	public ContactsUploadRequest() {
		super(EXPORT_INFO_PATH);
	}
}
