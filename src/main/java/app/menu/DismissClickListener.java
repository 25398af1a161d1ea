/*
 * Stateless singleton for the cell phone dialog's Close button; the private constructor forces use
 * of INSTANCE, and a click only dismisses the dialog.
 */
package app.menu;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int defaultCode = CellPhoneSelectDialog.DEFAULT_CODE;
        dialog.dismiss();
    }

    public static final DismissClickListener INSTANCE = new DismissClickListener();

    private DismissClickListener() {
    }
}
