/*
 * Shows alert, confirm and prompt dialogs for a web page and reports the outcome through
 * ResultCallback. The button and cancel listeners are tagged with kinds that set the confirmed
 * flag they pass on.
 */
package app.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import app.menu.ThemedAlertBuilder;

import com.honorscredit.groupware.R;

/**
 * Shared helper for JavaScript dialogs (alert/confirm/prompt). Each method builds a
 * {@link android.app.AlertDialog.Builder}, holds a {@code Context} field, supplies a
 * {@link ResultCallback} interface, and centralises dialog presentation.
 */
public class DialogHelper {

    private final Context context;

    public DialogHelper(final Context context) {
        this.context = context;
    }

    public interface ResultCallback {
        public void onResult(boolean confirmed, String value);
    }

    /**
     * Cancelable, so back or an outside touch reports false through the cancel listener, while OK
     * reports true.
     */
    public void showAlert(final String message, final ResultCallback callback) {
        AlertDialog.Builder dlg = new ThemedAlertBuilder(context);
        dlg.setMessage(message);
        dlg.setCancelable(true);
        dlg.setPositiveButton(R.string.Ok, new DialogClickListener(callback, 0));
        dlg.setOnCancelListener(new DialogCancelListener(callback, 0));

        dlg.show();
    }

    /**
     * OK uses kind 2 (true). Cancel uses kind 3, which falls to the default branch (false), and so
     * does dismissing the dialog.
     */
    public void showConfirm(final String message, final ResultCallback callback) {
        AlertDialog.Builder dlg = new ThemedAlertBuilder(context);
        dlg.setMessage(message);
        dlg.setCancelable(true);
        dlg.setPositiveButton(R.string.Ok, new DialogClickListener(callback, 2));
        dlg.setNegativeButton(R.string.Cancel, new DialogClickListener(callback, 3));
        dlg.setOnCancelListener(new DialogCancelListener(callback, 1));
        dlg.show();
    }

    /**
     * Not cancelable, so only a button closes it. OK goes to the listener from app.util3, which is
     * given the input field, and Cancel reports false with a null value. A null defaultValue
     * leaves the field empty.
     */
    public void showPrompt(final String message, final String defaultValue,
                           final ResultCallback callback) {
        AlertDialog.Builder dlg = new ThemedAlertBuilder(context);
        dlg.setMessage(message);

        EditText promptInput = new EditText(context);
        if (defaultValue != null) {
            promptInput.setText(defaultValue);
        }
        dlg.setView(promptInput);
        dlg.setCancelable(false);
        dlg.setPositiveButton(R.string.Ok, new app.util3.DialogClickListener(promptInput, callback));
        dlg.setNegativeButton(R.string.Cancel, new DialogClickListener(callback, 1));
        dlg.show();
    }
}
