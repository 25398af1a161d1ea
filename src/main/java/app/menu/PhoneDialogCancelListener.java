/*
 * Singleton cancel listener for the phone action dialog; onCancel only reads
 * PhoneActionDialog.DEFAULT_CODE and starts no action.
 */
package app.menu;

import android.content.DialogInterface;

public final class PhoneDialogCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialog) {
        int defaultCode = PhoneActionDialog.DEFAULT_CODE;
    }

    public static final PhoneDialogCancelListener INSTANCE = new PhoneDialogCancelListener();

    private PhoneDialogCancelListener() {
    }
}
