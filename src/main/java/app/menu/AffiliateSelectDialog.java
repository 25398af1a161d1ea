/*
 * Shows a single-choice dialog of the departments held in NADataStore, with the current one
 * preselected, and applies a pick to NAProperties. The constructor builds and shows the dialog
 * itself. applyDepartment takes the chosen position, copies that department's identifiers into
 * NAProperties and reports result code 0 to the listener inherited from BaseCallbackDialog. Unlike
 * DepartmentSelectDialog, it applies the choice at once, with no relogin prompt, even when the
 * same department is picked again.
 */
package app.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.honorscredit.groupware.R;
import com.cyvotec.gwoneui.datastore.NADataStore;
import com.cyvotec.gwoneui.datastore.NADepartment;
import com.cyvotec.gwoneui.datastore.NAProperties;

import java.util.List;
import java.util.Objects;

import app.navigation.BaseViewFragment;
import app.util3.DialogActionListener;
import app.util3.DialogClickListener;
import app.util3.FileLogger;

public class AffiliateSelectDialog extends BaseCallbackDialog {
    public static final int DEFAULT_CODE = 0;
    String[] labels = null;
    Context context;
    int selectedIndex = 0;

    public AffiliateSelectDialog(Context context, BaseViewFragment parent) {
        super(context, parent);

        FileLogger.writeLog(31, "UISelectAffiliatesDlg()");

        this.context = context;
        final List<NADepartment> deptList = NADataStore.getDepartmentList();
        // With no departments the constructor returns before setting a title or items, so no
        // dialog is shown.
        if (deptList.size() == 0) {
            return;
        }

        labels = new String[deptList.size()];

        for (int i = 0; i < deptList.size(); i++) {
            labels[i] = deptList.get(i).getAdditionText();
            // There is no break here, so if several entries share the current id the last one
            // wins; with no match the first entry stays selected.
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

    public static void applyDepartment(AffiliateSelectDialog affiliateDialog, List list, DialogInterface dialog, int which) {
        Objects.requireNonNull(affiliateDialog);
        dialog.dismiss();

        // which is read as a position in list, so list must be the same list, in the same order,
        // that the labels were built from.
        NADepartment newDepartment = (NADepartment) list.get(which);
        if (newDepartment != null) {
            NAProperties.setDeptId(newDepartment.getDeptId());
            NAProperties.setCmpId(newDepartment.getCmpId());
            NAProperties.setDeptName(newDepartment.getDeptName());
            NAProperties.setEmpId(newDepartment.getEmpId());
            NAProperties.setCmpName(newDepartment.getCmpName());

            ResultListener listener = affiliateDialog.listener;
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
