/*
 * Reports a dismissed dialog, such as one closed with back or an outside touch, as not confirmed.
 * For every kind it calls the callback with false and a null value.
 */
package app.webview;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final DialogHelper.ResultCallback callback;
    public final int kind;

    public DialogCancelListener(final DialogHelper.ResultCallback callback, final int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        switch (kind) {
            case 0:
                callback.onResult(false, null);
                break;
            default:
                callback.onResult(false, null);
                break;
        }
    }
}
