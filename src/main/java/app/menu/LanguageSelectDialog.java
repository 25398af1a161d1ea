/*
 * Lets the user pick a language from NADataStore's list, with the current one preselected, and
 * either hands the choice to a listener or confirms a change itself. The constructor builds and
 * shows the dialog, and applyLanguage handles a pick. With a listener, the chosen NALanguage goes
 * out with code 5 and nothing else happens. Without one, a Yes/No alert opens only when the code
 * differs from the current language, and Yes passes the language to DialogActionListener.
 */
package app.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.honorscredit.groupware.R;
import com.cyvotec.gwoneui.datastore.NADataStore;
import com.cyvotec.gwoneui.datastore.NALanguage;
import com.cyvotec.gwoneui.datastore.NAProperties;

import java.util.List;
import java.util.Objects;

import app.navigation.BaseViewFragment;
import app.util3.DialogActionListener;
import app.util3.DialogClickListener;

/**
 * @ Description : 다국어 메뉴 선택을 위한 클래스, Dialog형태로 화면에서 바로 호출해서 사용한다
 */
public class LanguageSelectDialog extends BaseCallbackDialog {

    public static final int DEFAULT_CODE = 0;
    String[] labels = null;
    Activity activity;
    int selectedIndex = 0;

    public LanguageSelectDialog(Context context, BaseViewFragment parent) {
        super(context, parent);
        // The context must be an Activity, and setLocale is called before any string resource is
        // read.
        this.activity = (Activity) context;
        NADataStore.setLocale(this.activity.getBaseContext());

        final List<NALanguage> languageList = NADataStore.getLanguageList();
        // With no languages, no dialog is built or shown.
        if (languageList.size() == 0) {
            return;
        }

        labels = new String[languageList.size()];

        for (int i = 0; i < languageList.size(); i++) {
            labels[i] = languageList.get(i).getName();

            // Languages are matched by code; the last match wins, and with no match the first item
            // stays selected.
            if (languageList.get(i).getCode().equals(NAProperties.getCurrLanguage().getCode())) {
                selectedIndex = i;
            }
        }

        setTitle(this.activity.getString(R.string.Config_SelectLanguage));
        setIcon(R.drawable.pop_setup);
        setSingleChoiceItems(labels, selectedIndex, new DialogClickListener(this, languageList));
        setNegativeButton(this.activity.getString(R.string.Close), DialogDismissClickListener.DISMISS_ON_LANGUAGE);
        setOnCancelListener(LanguageDialogCancelListener.INSTANCE);
        AlertDialog dialog = create();
        dialog.show();
    }

    public static void applyLanguage(LanguageSelectDialog languageDialog, List list, DialogInterface dialog, int which) {
        Objects.requireNonNull(languageDialog);
        dialog.dismiss();

        NALanguage newLanguage = (NALanguage) list.get(which);
        ResultListener listener = languageDialog.listener;
        if (listener != null) {
            // The listener gets the choice even when it equals the current language.
            listener.onResult(5, newLanguage);

        } else if (!newLanguage.getCode().equals(NAProperties.getCurrLanguage().getCode())) {
            AlertDialog.Builder dialogBuilder = new ThemedAlertBuilder(languageDialog.activity);
            dialogBuilder.setIcon(R.drawable.pop_confirm);
            dialogBuilder.setTitle(languageDialog.activity.getString(R.string.Login_Language));
            dialogBuilder.setMessage(languageDialog.activity.getString(R.string.Login_LanguageApplay));
            dialogBuilder.setPositiveButton(languageDialog.activity.getString(R.string.Yes), new DialogActionListener(newLanguage));
            // A null listener still closes the alert, because AlertDialog buttons dismiss it after
            // a click.
            dialogBuilder.setNegativeButton(languageDialog.activity.getString(R.string.No), null);

            AlertDialog alert = dialogBuilder.create();
            alert.show();
        }
    }
}
