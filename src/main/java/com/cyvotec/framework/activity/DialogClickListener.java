/*
 * Answers dialog clicks with no action, and the activity passed to the constructor is not kept.
 */
package com.cyvotec.framework.activity;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {
    DialogClickListener(NABaseActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {}
}
