package contactsync;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.HttpTask;
import service.ServiceContext;

/**
 * Turns the reply to the export request into [code, message, JSON data] and sends it on
 * com.cyvotec.framework.CONTACTS_EXPORT.
 */
public class ExportResponseHandler extends HttpTask {

	public ExportResponseHandler(int id) {
		super(id);
	}

	@Override
	public void onResult(String body) {
		ServiceContext.getInstance().sendResult("com.cyvotec.framework.CONTACTS_EXPORT", toValues(body));
	}

	/**
	 * The reply is {"resultCode", "resultMsg", "data"}. No reply or one that is not JSON gives code
	 * "-1" with an empty message.
	 */
	static String[] toValues(String body) {
		if (body != null) {
			try {
				JSONObject json = new JSONObject(body);
				JSONObject data = json.optJSONObject("data");
				return new String[] {json.optString("resultCode", "-1"), json.optString("resultMsg"),
						data == null ? "" : data.toString()};
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new String[] {"-1", "", ""};
	}
}
