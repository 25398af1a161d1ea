/*
 * Shows a non-cancelable choice of login methods built from the authenticator codes in methods,
 * plus a fixed ID/password entry, and preselects the method stored in NAProperties. Item clicks
 * and the Close button both go to FidoMethodClickListener, which reads methodValues at the same
 * index as labels.
 */
package app.menu;

import android.app.AlertDialog;
import android.content.Context;

import com.honorscredit.groupware.R;
import com.cyvotec.gwoneui.datastore.NADataStore;
import com.cyvotec.gwoneui.datastore.NAProperties;

import java.util.Arrays;
import java.util.List;

import app.navigation.BaseViewFragment;

public class FidoLoginDialog extends BaseCallbackDialog {
    String[] labels = null;
    String[] methodValues = null;
    int selectedIndex = 0;

    public FidoLoginDialog(Context context, BaseViewFragment parent, List<String> methods) {
        super(context, parent);

        NADataStore.setLocale(context);
        setCancelable(false);

        int index = 0;
        // There is one slot per input entry plus one for the ID/password item; only three codes
        // are recognised, so copyOf later trims the unused slots.
        labels = new String[methods.size() + 1];
        methodValues = new String[methods.size() + 1];

        String gwMethod = NAProperties.getGwLoginMethod();

        // Entries appear in this fixed order whatever their order in methods.
        if (methods.contains("0000#0002")) { // FP
            labels[index] = context.getString(R.string.fido_authenticator_fp);
            methodValues[index] = "0000#0002";
            index++;
        }

        if (methods.contains("0000#0008")) { // Pattern
            labels[index] = context.getString(R.string.fido_authenticator_pattern);
            methodValues[index] = "0000#0008";
            index++;
        }

        if (methods.contains("0000#0004")) { // PIN
            labels[index] = context.getString(R.string.fido_authenticator_pin);
            methodValues[index] = "0000#0004";
            index++;
        }

        labels[index] = context.getString(R.string.fido_authenticator_id_pw);
        methodValues[index] = "";
        // Example: methods = [0000#0004, other] gives arrays of length 3, with PIN at 0 and
        // ID/password at 1; index is 1, so both arrays are trimmed to length 2.
        labels = Arrays.copyOf(labels, index + 1);
        methodValues = Arrays.copyOf(methodValues, index + 1);

        for (int i = 0; i < methodValues.length; i++) {
            if (methodValues[i].equals(gwMethod)) {
                selectedIndex = i;
                break;
            }
        }

        setTitle(context.getString(R.string.fido_login_select_dialog));
        setSingleChoiceItems(labels, selectedIndex, new FidoMethodClickListener(this, 0));
        setNegativeButton(context.getString(R.string.Close), new FidoMethodClickListener(this, 1));

        AlertDialog dialog = create();
        dialog.show();
    }
}
