/*
 * Shows an in-app alert for a received push message, replacing any push alert still on screen.
 * Title, body, type, sender and link come from the push's custom data. The type picks the icon
 * and, for NOT, EML and SIG, replaces the body with a formatted sender line. The OK button uses a
 * PushDialogClickListener, and a Cancel button is added only when a link is present.
 */
package app.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;

import com.honorscredit.groupware.R;
import com.cyvotec.gwoneui.push.NACustomDataInfo;
import com.cyvotec.gwoneui.push.NAFcmPushData;

import app.navigation.BaseViewFragment;
import app.util3.FileLogger;

public class PushNotificationDialog extends BaseCallbackDialog {
    static AlertDialog activeDialog;

    public PushNotificationDialog(Context context, BaseViewFragment parent, NAFcmPushData pushData) {
        // Passing null as the parent leaves listener null unless setListener is called later.
        super(context, null);

        try {
            if (activeDialog != null && activeDialog.isShowing()) {
                activeDialog.dismiss();
            }
        } catch (Exception ex) {
            // ignored
        } finally {
            activeDialog = null;
        }

        NACustomDataInfo customData = pushData.getCustomData();
        // PushDialogClickListener uses this notification id to cancel a SIG notification; it is
        // the hash of the message id.
        int id = pushData.getGcmMessageId().hashCode();
        Resources resources = getContext().getResources();

        try {
            String address = customData.getUrl();
            String title = customData.getTitle();
            String message = customData.getBody();
            String type = customData.getPushType();
            // The sender name and position are joined by one space and filled into the format
            // strings below.
            String senderText = customData.getSenderName() + " " + customData.getSenderPosition();

            int iconId = R.drawable.icon_push_not;
            if (type.equals("NOT")) {
                message = String.format(resources.getString(R.string.msg_noti_title), senderText);

            } else if (type.equals("EML")) {
                iconId = R.drawable.icon_push_mail;
                message = String.format(resources.getString(R.string.msg_noti_email_title), senderText);

            } else if (type.equals("SIG")) {
                iconId = R.drawable.icon_push_signature;
                message = String.format(resources.getString(R.string.msg_noti_signature_title), senderText);
            }

            AlertDialog.Builder builder = new ThemedAlertBuilder(getContext());
            builder.setIcon(iconId);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(resources.getString(R.string.Ok),
                    new PushDialogClickListener(this, type, id, address));
            if (!address.equals("")) {
                builder.setNegativeButton(resources.getString(R.string.Cancel), null);
            }

            activeDialog = builder.create();
            activeDialog.show();

        } catch (Exception ex) {
            FileLogger.writeLog(31, ex.toString());
        }
    }
}
