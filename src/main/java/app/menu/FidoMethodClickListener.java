/*
 * Handles clicks in FidoLoginDialog: mode 0 is a list item and any other mode is the Close button.
 * Each branch dismisses the dialog first, then updates NAProperties where needed and reports a
 * result code to the owner's listener, if one is set.
 */
package app.menu;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.cyvotec.gwoneui.datastore.NAProperties;

import java.util.Objects;

public final class FidoMethodClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final FidoLoginDialog owner;

    public FidoMethodClickListener(FidoLoginDialog owner, int type) {
        this.mode = type;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                FidoLoginDialog owner = this.owner;
                Objects.requireNonNull(owner);
                dialog.dismiss();

                // An empty value marks the ID/password entry, which is always last; which indexes
                // methodValues in the same order as the labels.
                if (TextUtils.isEmpty(owner.methodValues[which])) {
                    NAProperties.setFidoSelectInit(0);
                    NAProperties.setGwLoginMethod("");

                    ResultListener listener = owner.listener;
                    if (listener != null) {
                        listener.onResult(8, null);
                    }

                } else {
                    // For a real authenticator code, this stores the code, marks the selection as
                    // made and turns on automatic login, then reports code 6.
                    NAProperties.setFidoSelectInit(1);
                    NAProperties.setGwLoginMethod(owner.methodValues[which]);
                    NAProperties.setAutoLoginFido(true);
                    ResultListener listener = owner.listener;
                    if (listener != null) {
                        listener.onResult(6, null);
                    }
                }
                break;
            }
            default: {
                BaseCallbackDialog owner = this.owner;
                Objects.requireNonNull(owner);
                dialog.dismiss();
                // Close changes no settings and reports code 7.
                ResultListener listener = owner.listener;
                if (listener != null) {
                    listener.onResult(7, null);
                }
                break;
            }
        }
    }
}
