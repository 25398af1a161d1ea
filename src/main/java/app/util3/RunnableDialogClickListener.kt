package app.util3

import android.content.DialogInterface

/**
 * Runs the given action when its alert button is pressed; a null action only closes the alert.
 * mode tells which button of the caller it stands for (0 plain OK, 2 OK, 3 Cancel).
 */
class RunnableDialogClickListener(private val runnable: Runnable?, val mode: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        runnable?.run()
    }
}
