/*
 * Collects ActionReceivers through register, then start wraps each one in a BroadcastReceiver
 * registered for its action and permission, and release unregisters those wrappers. The receiver
 * list is kept after release, so a later start registers the whole list again; a receiver added
 * after start is only registered on the next start.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Registers ActionReceivers with the context from start() until release(). Events come on the main
 * thread, from this application only.
 */
public class BroadcastRegistry {
	private final Context context;
	private final ArrayList<ActionReceiver> receivers = new ArrayList<ActionReceiver>();
	private final ArrayList<BroadcastReceiver> registered = new ArrayList<BroadcastReceiver>();

	public BroadcastRegistry(Context context) {
		this.context = context;
	}

	public void register(ActionReceiver receiver) {
		receivers.add(receiver);
	}

	public void start() {
		for (final ActionReceiver receiver : receivers) {
			BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The event is read back from the EXTRA_EVENT extra, so an intent without that
					// extra passes null to onEvent.
					receiver.onEvent((BroadcastEvent) intent.getSerializableExtra(BroadcastEvent.EXTRA_EVENT));
				}
			};
			ContextCompat.registerReceiver(context, broadcastReceiver, new IntentFilter(receiver.action),
					receiver.permission, null, ContextCompat.RECEIVER_NOT_EXPORTED);
			// Only the wrappers are kept for release, so calling start twice without release
			// registers each receiver twice.
			registered.add(broadcastReceiver);
		}
	}

	public void release() {
		for (BroadcastReceiver broadcastReceiver : registered) {
			context.unregisterReceiver(broadcastReceiver);
		}
		registered.clear();
	}
}
