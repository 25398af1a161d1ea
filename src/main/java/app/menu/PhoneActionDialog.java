/*
 * Offers call and SMS actions for a phone number in a dialog titled with that number. A static
 * reference holds the last dialog shown, so each new instance closes the previous one. Item clicks
 * go to DialogClickListener with the number, and startContactAction turns the chosen position into
 * an Intent. The Close button and cancelling only dismiss the dialog.
 */
package app.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.honorscredit.groupware.R;
import com.cyvotec.gwoneui.datastore.NADataStore;

import java.util.Objects;

import app.util3.DialogClickListener;
import app.util3.PermissionChecker;

/**
 * @ Description : 수신자의 전화번호 정보를 이용해서 전화걸기, SMS 보내기 Item을 보여주는 클래스
 */
public class PhoneActionDialog extends ThemedAlertBuilder {

    public static final int DEFAULT_CODE = 0;
    private static AlertDialog activeDialog;
    Activity activity;

    public PhoneActionDialog(Context context, String phoneNumber) {
        super(context);
        // Errors from dismissing an old dialog are swallowed, and finally clears the reference
        // either way.
        if (activeDialog != null && activeDialog.isShowing()) {
            try {
                activeDialog.dismiss();
            } catch (Exception ex) {
                // ignored
            } finally {
                activeDialog = null;
            }
        }

        this.activity = (Activity) context;
        NADataStore.setLocale(this.activity.getBaseContext());

        // The old dialog is already gone, so a false result leaves nothing on screen.
        if (!PermissionChecker.checkCallPhonePermission(activity)) {
            return;
        }

        String[] items = new String[2];
        items[0] = this.activity.getString(R.string.user_info_action_call_hand_phone);
        items[1] = this.activity.getString(R.string.user_info_action_send_sms);

        setTitle(phoneNumber);
        setIcon(R.drawable.pop_confirm);
        setSingleChoiceItems(items, 0, new DialogClickListener(this, phoneNumber));
        setNegativeButton(this.activity.getString(R.string.Close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        setOnCancelListener(PhoneDialogCancelListener.INSTANCE);
        activeDialog = create();
        activeDialog.show();
    }

    public static void startContactAction(PhoneActionDialog phoneDialog, String phoneNumber, DialogInterface dialog, int which) {
        Objects.requireNonNull(phoneDialog);
        dialog.dismiss();

        // The list is dismissed before this check, so a missing number only shows a toast.
        if ((phoneNumber == null) || phoneNumber.equals("")) {
            Toast.makeText(phoneDialog.activity, phoneDialog.activity.getString(R.string.user_info_toast_no_number), Toast.LENGTH_SHORT).show();
            return;
        }

        switch (which) {
            case 0: {
                // ACTION_CALL places the call directly and needs the CALL_PHONE permission;
                // positions other than 0 and 1 start nothing.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                phoneDialog.activity.startActivity(intent);
                break;
            }
            case 1: {
                // ACTION_SENDTO with an sms: URI opens a messaging app addressed to the number.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + phoneNumber));
                phoneDialog.activity.startActivity(intent);
                break;
            }
        }
    }
}
