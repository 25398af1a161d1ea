package contactsync;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import app.http.HttpRequest;

/**
 * Contacts exchange with the groupware's mobile server: mode 0 fetches the groupware contacts
 * (export to the phone), mode 1 posts the phone's contacts (import to the groupware). The server
 * is the "mobileDomain" parameter, a base URL such as https://host[:port].
 */
public class ContactsSyncRequest extends HttpRequest {
	static final String EXPORT_PATH = "/ekp/service/openapi/contacts/export";
	static final String IMPORT_PATH = "/ekp/service/openapi/contacts/import";
	static final String EXPORT_INFO_PATH = "/ekp/service/openapi/contacts/exportInfo";

	private final String path;

	public ContactsSyncRequest(int mode) {
		this(mode == 1 ? IMPORT_PATH : EXPORT_PATH);
	}

	ContactsSyncRequest(String path) {
		this.path = path;
	}

	@Override
	public void setParams(HashMap<String, String> params) {
		super.setParams(params);
		try {
			url = new URL(params.get("mobileDomain") + path);
		} catch (MalformedURLException e) {
			Log.e("ContactsSyncRequest", "bad mobileDomain", e);
		}
	}
}
