package contactsync;

import android.util.Log;

import com.cyvotec.gwoneui.datastore.ConstDefine;

import java.net.MalformedURLException;
import java.net.URL;

import app.http.HttpRequest;

/**
 * Contacts exchange with the groupware's mobile server: mode 0 fetches the groupware contacts
 * (export to the phone), mode 1 posts the phone's contacts (import to the groupware).
 */
public class ContactsSyncRequest extends HttpRequest {
	static final String EXPORT_PATH = "/ekp/service/openapi/contacts/export";
	static final String IMPORT_PATH = "/ekp/service/openapi/contacts/import";
	static final String EXPORT_INFO_PATH = "/ekp/service/openapi/contacts/exportInfo";

	public ContactsSyncRequest(int mode) {
		setUrl(mode == 1 ? IMPORT_PATH : EXPORT_PATH);
	}

	ContactsSyncRequest() {
	}

	void setUrl(String path) {
		try {
			url = new URL(ConstDefine.getMobileDomain() + path);
		} catch (MalformedURLException e) {
			Log.e("ContactsSyncRequest", "bad url", e);
		}
	}
}
