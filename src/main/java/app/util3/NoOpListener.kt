package app.util3

import android.content.DialogInterface

/**
 * Button listener for the answers that only close the dialog (the "No" of the logout question);
 * the dialog dismisses itself after any button.
 */
object NoOpListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
