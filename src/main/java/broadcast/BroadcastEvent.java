package broadcast;

import java.io.Serializable;

/**
 * An event carried in a broadcast intent from the sender to an ActionReceiver of its action.
 */
public class BroadcastEvent implements Serializable {
	/**
	 * The intent extra that holds the event.
	 */
	public static final String EXTRA_EVENT = "broadcast.BroadcastEvent";
}
