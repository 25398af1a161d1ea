package com.cyvotec.framework.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.honorscredit.groupware.R;

/**
 * Base of the framework screens (the image picker and the test launcher): keeps the activity as
 * context and shows a one-button alert.
 */
public class NABaseActivity extends Activity {
    protected Context context;
    protected AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    public void showAlert(String title, String message) {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.Ok), new DialogClickListener(this))
                .create();
        alertDialog.show();
    }
}
