package service;

import android.content.Context;
import android.content.Intent;

import broadcast.BroadcastEvent;

/**
 * Holds the application context and sends the results of service requests as broadcast events,
 * which only holders of getPermission() may send.
 */
public class ServiceContext {
	private static final ServiceContext instance = new ServiceContext();

	private Context context = null;

	public static ServiceContext getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public String getPermission() {
		return "com.cyvotec.framework.permission.SERVICE_EVENT";
	}

	/**
	 * Sends values as a ServiceResultData on action, to this application's receivers.
	 */
	public void sendResult(String action, String[] values) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra(BroadcastEvent.EXTRA_EVENT, new Events.ServiceResultData(values));
		context.sendBroadcast(intent);
	}

	public static class Events {
		/**
		 * The result of one request: code, message and, where the reply has one, its JSON data.
		 */
		public static class ServiceResultData extends BroadcastEvent {
			private final String[] values;

			public ServiceResultData(String[] values) {
				this.values = values;
			}

			public String[] getValues() {
				return values;
			}
		}
	}
}
