package contactsync;

import app.http.HttpTask;
import service.ServiceContext;

/**
 * Sends the reply to the import request as [code, message, JSON data] on
 * com.cyvotec.framework.CONTACTS_IMPORT.
 */
public class ImportResponseHandler extends HttpTask {

	public ImportResponseHandler(int id) {
		super(id);
	}

	@Override
	public void onResult(String body) {
		ServiceContext.getInstance().sendResult("com.cyvotec.framework.CONTACTS_IMPORT", ExportResponseHandler.toValues(body));
	}
}
