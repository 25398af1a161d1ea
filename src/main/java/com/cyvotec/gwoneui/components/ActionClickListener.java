/*
 * One click listener class serves two actions. The constructor chosen fixes kind, and onClick
 * casts target back to the matching type to either clear a CEditText's text or dismiss an
 * NAPassDialog.
 */
package com.cyvotec.gwoneui.components;

import android.view.View;

import com.cyvotec.gwoneui.main.NAMainViewController;
import com.cyvotec.naonpasslib.fido.ui.NAPassDialog;

public final class ActionClickListener
implements View.OnClickListener {

    /** 0 clears a {@link CEditText}, any other value dismisses an {@link NAPassDialog}. */
    public final int kind;
    /**
     * Holds either a CEditText or an NAPassDialog, and its runtime type must match kind, or the
     * cast in onClick throws ClassCastException.
     */
    public final Object target;

    @Override
    public final void onClick(View callerView) {
        switch (kind) {
            case 0:
                clearEditText((CEditText) target); break;
            default:
                dismissDialog((NAPassDialog) target); break;
        }
    }

    public ActionClickListener(CEditText editText) {
        super();

        this.kind = 0;

        this.target = editText;
    }

    public ActionClickListener(NAPassDialog naPassDialog) {
        super();

        this.kind = 1;

        this.target = naPassDialog;
    }

    private static void clearEditText(CEditText def) {
        (def).editText.setText("");
        // Setting empty text triggers the CEditText's ClearButtonWatcher, which hides the clear
        // button once the length is 0.
        return;
    }

    private static void dismissDialog(NAPassDialog def) {
        NAMainViewController controller = NAMainViewController.current;
        def.dismiss();
    }
}
