/*
 * Cancel listener shared by the two department dialogs. Each constructor overload records which
 * dialog type owns it as kind 0 or 1, and onCancel casts the owner back to that type and requires
 * it to be non-null. Because kind is fixed by the overload, the cast always matches the owner.
 */
package app.menu;

import android.content.DialogInterface;

import java.util.Objects;

public final class DepartmentCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object owner;

    public DepartmentCancelListener(AffiliateSelectDialog owner) {
        this.kind = 0;
        this.owner = owner;
    }

    public DepartmentCancelListener(DepartmentSelectDialog owner) {
        this.kind = 1;
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        BaseCallbackDialog dlg;

        switch (this.kind) {
            case 0:
                dlg = (AffiliateSelectDialog) this.owner;
                break;

            default:
                dlg = (DepartmentSelectDialog) this.owner;
                int defaultCode = DepartmentSelectDialog.DEFAULT_CODE;
                break;
        }

        Objects.requireNonNull(dlg);
    }
}
