/*
 * Click listener that closes the given NAPassDialog and then runs an optional follow-up action.
 */
package app.login;

import android.view.View;

import com.cyvotec.gwoneui.main.NAMainViewController;
import com.cyvotec.naonpasslib.fido.ui.NAPassDialog;

// Every mode dismisses the dialog and then runs the optional callback.
public final class DialogDismissListener implements View.OnClickListener {
	public final int mode;
	public final NAPassDialog dialog;
	/**
	 * May be null, in which case a click only dismisses the dialog.
	 */
	public final Runnable callback;

	public DialogDismissListener(NAPassDialog dialog, Runnable callback, int mode) {
		this.mode = mode;
		this.dialog = dialog;
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		NAMainViewController controller = NAMainViewController.current;
		// Dismissing first means the callback runs after the dialog has been told to close.
		dialog.dismiss();
		if(callback != null) {
			callback.run();
		}
	}
}
