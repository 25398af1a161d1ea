package contactsync;

import app.http.HttpTask;
import service.ServiceContext;

/**
 * Sends the reply to the sync-state upload as [code, message] on
 * com.cyvotec.framework.CONTACTS_EXPORT_INFO_UPDATE.
 */
public class ExportInfoResponseHandler extends HttpTask {

	public ExportInfoResponseHandler(int id) {
		super(id);
	}

	@Override
	public void onResult(String body) {
		String[] values = ExportResponseHandler.toValues(body);
		ServiceContext.getInstance().sendResult("com.cyvotec.framework.CONTACTS_EXPORT_INFO_UPDATE",
				new String[] {values[0], values[1]});
	}
}
