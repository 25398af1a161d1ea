/*
 * Singleton cancel listener for the language dialog; onCancel only reads
 * LanguageSelectDialog.DEFAULT_CODE and changes no language setting.
 */
package app.menu;

import android.content.DialogInterface;

public final class LanguageDialogCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialog) {
        int defaultCode = LanguageSelectDialog.DEFAULT_CODE;
    }

    public static final LanguageDialogCancelListener INSTANCE = new LanguageDialogCancelListener();

    private LanguageDialogCancelListener() {
    }
}
