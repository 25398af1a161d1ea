/*
 * Shows the same department list as AffiliateSelectDialog, but a change of department goes through
 * a relogin confirmation instead of being applied directly. The constructor builds and shows the
 * single-choice dialog. When the chosen department differs from the current one,
 * applyDepartmentWithRelogin opens a non-cancelable Yes/No alert, hands the department to the Yes
 * button's DialogActionListener and notifies the listener with code 0. Picking the current
 * department just closes the list.
 */
package app.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.honorscredit.groupware.R;
import com.cyvotec.gwoneui.datastore.NADataStore;
import com.cyvotec.gwoneui.datastore.NADepartment;
import com.cyvotec.gwoneui.datastore.NAProperties;

import java.util.List;
import java.util.Objects;

import app.navigation.BaseViewFragment;
import app.util3.DialogActionListener;
import app.util3.DialogClickListener;

public class DepartmentSelectDialog extends BaseCallbackDialog {
    public static final int DEFAULT_CODE = 0;
    String[] labels = null;
    Context context;
    int selectedIndex = 0;

    public DepartmentSelectDialog(Context context, BaseViewFragment parent) {
        super(context, parent);

        this.context = context;
        final List<NADepartment> deptList = NADataStore.getDepartmentList();
        // An empty list means no dialog is set up or shown.
        if (deptList.size() == 0) {
            return;
        }

        labels = new String[deptList.size()];

        for (int i = 0; i < deptList.size(); i++) {
            labels[i] = deptList.get(i).getAdditionText();
            // The last match wins; with no match the first item is preselected.
            if (deptList.get(i).getDeptId().equals(NAProperties.getDeptId())) {
                selectedIndex = i;
            }
        }

        this.setTitle(this.context.getString(R.string.Config_DepartmentInfo));
        setSingleChoiceItems(labels, selectedIndex, new DialogClickListener(this, deptList));
        setNegativeButton(this.context.getString(R.string.Close), new DialogActionListener(this));
        setOnCancelListener(new DepartmentCancelListener(this));
        this.show();
    }

    public static void applyDepartmentWithRelogin(DepartmentSelectDialog departmentDialog, List list, DialogInterface dialog, int which) {
        Objects.requireNonNull(departmentDialog);
        dialog.dismiss();
        NADepartment newDepartment = (NADepartment) list.get(which);

        // NAProperties is not changed here; the department only travels to the Yes handler.
        if (!NAProperties.getDeptId().equals(newDepartment.getDeptId())) {
            Resources resources = departmentDialog.context.getResources();

            AlertDialog.Builder builder = new ThemedAlertBuilder(departmentDialog.context);
            builder.setTitle(resources.getString(R.string.Config_SetRelogin));
            // Back presses and outside taps cannot close the alert, so the user must answer Yes or
            // No.
            builder.setCancelable(false);
            builder.setMessage(resources.getString(R.string.login_info_select_dept));
            builder.setPositiveButton(resources.getString(R.string.Yes), new DialogActionListener(newDepartment));
            builder.setNegativeButton(resources.getString(R.string.No), DialogDismissClickListener.DISMISS_ON_DEPARTMENT);
            AlertDialog alert = builder.create();
            alert.show();

            // The listener hears code 0 as soon as the alert is shown, before the user answers it.
            ResultListener listener = departmentDialog.listener;
            if (listener != null) {
                listener.onResult(0, null);
            }
        }
    }

    @Override
    public AlertDialog show() {
        return super.show();
    }
}
