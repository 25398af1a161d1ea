/*
 * Runnable keyed by mode, where the zero branch and the default branch both only read
 * NAMainViewController.current.
 */
package app.login;

import com.cyvotec.gwoneui.main.NAMainViewController;

public final class MainViewTask implements Runnable {
	public final int mode;

	/**
	 * Shared mode-0 object; any other mode needs the public constructor.
	 */
	public static final MainViewTask instance = new MainViewTask(0);

	public MainViewTask(int mode) {
		this.mode = mode;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0: {
				NAMainViewController controller = NAMainViewController.current;
				break;
			}
			default: {
				NAMainViewController controller = NAMainViewController.current;
				break;
			}
		}
	}
}
