/*
 * Handles the OK button of a push notification dialog, holding the push type, notification id and
 * link captured when the dialog is built. On click, a SIG push also removes its system
 * notification by that id. A non-empty link is passed to MainViewManager.openWebBrowser with an
 * empty option string and an empty parameter map.
 */
package app.menu;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import java.util.HashMap;
import java.util.Objects;

import app.login.MainViewManager;

public final class PushDialogClickListener implements DialogInterface.OnClickListener {
    public final PushNotificationDialog owner;
    public final String kind;
    public final int notificationId;
    public final String address;

    public PushDialogClickListener(PushNotificationDialog owner, String type, int id, String url) {
        this.owner = owner;
        this.kind = type;
        this.notificationId = id;
        this.address = url;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PushNotificationDialog owner = this.owner;
        String type = this.kind;
        int id = this.notificationId;
        String url = this.address;
        Objects.requireNonNull(owner);
        // type and url must be non-null here, because equals is called on them.
        if (type.equals("SIG")) {
            NotificationManager notificationManager =
                    (NotificationManager) owner.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
        }
        if (!url.equals("")) {
            HashMap<String, String> param = new HashMap<>();
            MainViewManager.openWebBrowser(url, "", param);
        }
    }
}
