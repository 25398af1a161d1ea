/*
 * A dialog click listener that does nothing; the activity passed to its constructor is neither
 * used nor kept.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    NoOpClickListener(NAFileExplorerActivity activity) {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
