/*
 * Turns a dialog button press into a result for DialogHelper.ResultCallback, chosen by kind. Kinds
 * 0 (alert OK) and 2 (confirm OK) report true. Kind 1 and every other kind, including 3 for
 * confirm Cancel, report false. The value is always null.
 */
package app.webview;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final DialogHelper.ResultCallback callback;
    public final int kind;

    public DialogClickListener(final DialogHelper.ResultCallback callback, final int kind) {
        this.kind = kind;
        // Every branch stores the same callback, so kind only matters in onClick.
        switch (kind) {
            case 0:
                this.callback = callback;
                break;
            case 1:
                this.callback = callback;
                break;
            case 2:
                this.callback = callback;
                break;
            default:
                this.callback = callback;
                break;
        }
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (kind) {
            case 0:
                callback.onResult(true, null);
                break;
            case 1:
                callback.onResult(false, null);
                break;
            case 2:
                callback.onResult(true, null);
                break;
            default:
                callback.onResult(false, null);
                break;
        }
    }
}
