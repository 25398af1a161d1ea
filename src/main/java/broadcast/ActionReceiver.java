package broadcast;

/**
 * Receives the events sent on one action. Only senders holding permission reach it.
 */
public abstract class ActionReceiver {
	final String action;
	final String permission;

	public ActionReceiver(String action, String permission) {
		this.action = action;
		this.permission = permission;
	}

	public abstract void onEvent(BroadcastEvent event);
}
