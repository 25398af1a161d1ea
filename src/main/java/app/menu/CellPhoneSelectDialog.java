/*
 * Shows a dialog titled with a contact's name that offers three actions for a phone number: call,
 * send SMS and save to contacts. A static reference tracks the last dialog shown, so each new
 * instance closes the previous one first. Item clicks go to ClickAction with the number and name.
 * ContactGroup and ContactItem are plain holders for contact fields.
 */
package app.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.honorscredit.groupware.R;
import com.cyvotec.gwoneui.datastore.NADataStore;

import java.util.ArrayList;

import app.util3.FileLogger;
import app.util3.PermissionChecker;

/**
 * @ Class Name : UISelectCellPhoneJavascriptActionDlg.java
 * @ Description : 수신자의 전화번호 정보를 이용해서
 *                  전화걸기, SMS 보내기, 주소록에 저장하기 Item을 보여주는 클래스
 */
public class CellPhoneSelectDialog extends ThemedAlertBuilder {

    public static final int DEFAULT_CODE = 0;
    /**
     * Shared by all instances; it is cleared before a new dialog is built and set again only when
     * one is shown.
     */
    private static AlertDialog activeDialog;
    Activity activity;

    public CellPhoneSelectDialog(Context context, String name, String phoneNumber) {
        super(context);
        FileLogger.writeLog(31, "UISelectCellPhoneJavascriptActionDlg()");

        if (activeDialog != null && activeDialog.isShowing()) {
            try {
                activeDialog.dismiss();
            } catch (Exception ex) {
                FileLogger.writeLog(31, ex.toString());
            } finally {
                activeDialog = null;
            }
        }
        // The context must be an Activity or this cast throws ClassCastException.
        this.activity = (Activity) context;
        NADataStore.setLocale(this.activity.getBaseContext());

        // The previous dialog is already closed at this point, so a false result leaves no dialog
        // open.
        if (!PermissionChecker.checkCallPhonePermission(activity)) {
            return;
        }

        String[] items = new String[3];
        items[0] = this.activity.getString(R.string.user_info_action_call_hand_phone);
        items[1] = this.activity.getString(R.string.user_info_action_send_sms);
        items[2] = this.activity.getString(R.string.user_info_action_save_call_number);

        setTitle(name);
        setIcon(R.drawable.pop_confirm);
        setSingleChoiceItems(items, 0, new ClickAction(this, phoneNumber, name));
        setNegativeButton(this.activity.getString(R.string.Close), DismissClickListener.INSTANCE);
        activeDialog = create();
        activeDialog.show();
    }

    static class ContactGroup {
        String name;
        String number;
        String type;
        String label;
        ArrayList<ContactItem> phones = new ArrayList<ContactItem>();
        ArrayList<ContactItem> emails = new ArrayList<ContactItem>();
    }

    static class ContactItem {
        String name;
        String number;
        String type;

        /**
         * Stores the arguments in order as name, number and type, whatever the parameter names
         * suggest.
         */
        public ContactItem(String data, String kind, String tag) {
            this.name = data;
            this.number = kind;
            this.type = tag;
        }
    }
}
