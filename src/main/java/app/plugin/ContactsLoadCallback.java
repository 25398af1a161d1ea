package app.plugin;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import download.FileRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * State of a running download shown in a progress dialog: the dialog and the files being fetched.
 */
public class ContactsLoadCallback {

    /** A dialog's Cancel button: closes the dialog and nothing else. */
    public static final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    public ProgressDialog progressDialog;
    public List<FileRecord> downloadFiles = new ArrayList<>();
}
