/*
 * Dialog button listener whose action is chosen by runnableType: type 0 passes the dialog and the
 * pressed button to onProgressDialogDismissed, and any other type finishes the main controller.
 */
package app.login

import android.content.DialogInterface

class MainDialogClickListener(
    val mainController: com.cyvotec.gwoneui.main.NAMainViewController,
    val runnableType: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (runnableType) {
            0 -> com.cyvotec.gwoneui.main.NAMainViewController.onProgressDialogDismissed(mainController, dialog!!, which)
            else -> mainController.finish()
        }
    }
}
