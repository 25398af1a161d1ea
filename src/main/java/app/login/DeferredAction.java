/*
 * Packs one of two deferred calls into a Runnable. The constructor that is used fixes the mode and
 * the types stored in target and extra, and run casts them back to those types before forwarding
 * the code.
 */
package app.login;

import android.view.View;

import com.cyvotec.naonpasslib.fido.fingerprint.FingerprintUiHelper;

// Runs either a viewer expansion (mode 0) or a fingerprint error notification (other modes).
public final class DeferredAction implements Runnable {
	/**
	 * extra holds the View in mode 0 and the function name string in mode 1.
	 */
	public final Object target, extra;
	public final int code, mode;

	public DeferredAction(MultiViewerFragment target, View param, int code) {
		mode = 0;
		this.target = target;
		this.extra = param;
		this.code = code;
	}

	public DeferredAction(FingerprintUiHelper target, int code, String func) {
		mode = 1;
		this.target = target;
		this.code = code;
		this.extra = func;
	}

	@Override
	public final void run() {
		// Only the two constructors set mode, so the default branch always receives mode 1, and
		// the casts there hold.
		switch (mode) {
			case 0:
				MultiViewerFragment.animateExpandFromThumb((MultiViewerFragment) target, (View) extra, code);
				break;
			default:
				FingerprintUiHelper.notifyCallbackError((FingerprintUiHelper) target, code, (String) extra);
		}
	}
}
