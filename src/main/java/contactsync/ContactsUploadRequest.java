package contactsync;

/**
 * Posts the phone's sync state (the group and contact ids written during an export) to the
 * groupware.
 */
public class ContactsUploadRequest extends ContactsSyncRequest {

	public ContactsUploadRequest() {
		setUrl(EXPORT_INFO_PATH);
	}
}
