/*
 * Passes a dialog outcome back to the waiting page script. A confirmed result calls confirm, and
 * anything else calls cancel. The string value is ignored and every kind acts the same.
 */
package app.webview;

import android.webkit.JsResult;

public final class JsResultListener implements DialogHelper.ResultCallback {
    public final JsResult result;
    public final int kind;

    public JsResultListener(final JsResult result, final int kind) {
        this.kind = kind;
        this.result = result;
    }

    /**
     * Calls exactly one of confirm and cancel each time, which ends the page's pending dialog.
     */
    @Override
    public void onResult(final boolean confirmed, final String value) {
        switch (kind) {
            case 0:
                if (confirmed) {
                    result.confirm();
                } else {
                    result.cancel();
                }
                break;
            default:
                if (confirmed) {
                    result.confirm();
                } else {
                    result.cancel();
                }
                break;
        }
    }
}
