/*
 * A single shared Runnable whose run only reads NAMainViewController.current.
 */
package app.login;

import com.cyvotec.gwoneui.main.NAMainViewController;

public final class EmptyRunnable implements Runnable {
	public static final EmptyRunnable instance = new EmptyRunnable();

	/**
	 * The private constructor keeps the static instance as the only object.
	 */
	private EmptyRunnable() {
	}

	@Override
	public void run() {
		NAMainViewController controller = NAMainViewController.current;
	}
}
