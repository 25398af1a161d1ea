/*
 * Shows a JavaScript dialog on the UI thread after onJsAlert posts kind 0 or onJsConfirm posts
 * kind 1. Kind 0 shows an alert, and any other kind shows a confirm. Both report back to the page
 * through JsResultListener.
 */
package app.webview;

import android.webkit.JsResult;

public final class JsDialogRunnable implements Runnable {
    public final JsResult result;
    public final WebChromeClientImpl client;
    public final String message;
    public final int kind;

    public JsDialogRunnable(final WebChromeClientImpl client, final String message,
            final JsResult result, final int kind) {
        this.kind = kind;
        this.client = client;
        this.message = message;
        this.result = result;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // The listener kind differs between the branches, but JsResultListener handles
                // both kinds the same way.
                client.dialogs.showAlert(message, new JsResultListener(result, 1));
                break;
            default:
                client.dialogs.showConfirm(message, new JsResultListener(result, 0));
                break;
        }
    }
}
