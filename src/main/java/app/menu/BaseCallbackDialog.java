/*
 * Base for reporting dialogs: listener is taken from the parent only if it implements
 * ResultListener, otherwise it stays null until setListener replaces it.
 */
package app.menu;

import android.content.Context;

import app.navigation.BaseViewFragment;

public class BaseCallbackDialog extends ThemedAlertBuilder {
    protected ResultListener listener = null;
    public BaseCallbackDialog(Context context, BaseViewFragment parent) {
        super(context);
        if (parent instanceof ResultListener) {
            listener = (ResultListener)parent;
        }
    }

    public void setListener(ResultListener newListener) {
        listener = newListener;
    }
}
