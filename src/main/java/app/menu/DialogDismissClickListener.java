/*
 * Negative-button listener with two shared instances: mode 0 for the language dialog and mode 1
 * for the department relogin alert. Both modes simply dismiss the dialog, and any mode other than
 * 0 takes the department branch.
 */
package app.menu;

import android.content.DialogInterface;

public final class DialogDismissClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                int defaultCode = LanguageSelectDialog.DEFAULT_CODE;
                dialog.dismiss();
                break;
            }
            default: {
                int defaultCode = DepartmentSelectDialog.DEFAULT_CODE;
                dialog.dismiss();
                break;
            }
        }
    }

    public static final DialogDismissClickListener DISMISS_ON_LANGUAGE = new DialogDismissClickListener(0);
    public static final DialogDismissClickListener DISMISS_ON_DEPARTMENT = new DialogDismissClickListener(1);

    public DialogDismissClickListener(int mode) {
        this.mode = mode;
    }
}
