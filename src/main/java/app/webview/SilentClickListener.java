/*
 * Is a shared, stateless click listener for dialog buttons that need no action. A click only reads
 * a static field.
 */
package app.webview;

import android.content.DialogInterface;

public final class SilentClickListener implements DialogInterface.OnClickListener {
    public static final SilentClickListener INSTANCE = new SilentClickListener();

    private SilentClickListener() {
        // Empty
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        int mode = NAWebKitFragment.MODE;
    }
}
