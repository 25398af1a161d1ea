/*
 * AlertDialog builder whose one-argument constructor applies the library's AppCompat light alert
 * theme; the two-argument form takes any theme.
 */
package app.menu;

import android.app.AlertDialog;
import android.content.Context;

import com.cyvotec.naonpasslib.R;

public class ThemedAlertBuilder extends AlertDialog.Builder {
    public ThemedAlertBuilder(Context context) { super(context, R.style.Theme_AppCompat_Light_Dialog_Alert); }
    public ThemedAlertBuilder(Context context, int theme) { super(context, theme); }
}
