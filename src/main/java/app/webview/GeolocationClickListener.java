/*
 * Answers a geolocation permission prompt for one origin. Kind 0, used for Yes, allows and
 * remembers the choice. Any other kind, such as 1 for No, denies and does not remember it.
 */
package app.webview;

import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

public final class GeolocationClickListener implements DialogInterface.OnClickListener {
    public final GeolocationPermissions.Callback callback;
    public final String origin;
    public final int kind;

    public GeolocationClickListener(final GeolocationPermissions.Callback callback, final String origin,
            final int kind) {
        this.kind = kind;
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (kind) {
            case 0:
                callback.invoke(origin, true, true);
                break;
            default:
                callback.invoke(origin, false, false);
                break;
        }
    }
}
