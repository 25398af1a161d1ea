/*
 * Runs one of three actions on a sync setting view, chosen by the state given at construction, so
 * the work can be posted and run later.
 */
package app.settings

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.widget.Toast
import app.util3.PermissionChecker
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.setting.NACaldavCarddavSyncSettingView

class CaldavSyncTask : Runnable {

    private val view: NACaldavCarddavSyncSettingView
    private val state: Int

    constructor(view: NACaldavCarddavSyncSettingView, state: Int) {
        this.view = view
        this.state = state
    }

    override fun run() {
        if (state == 0) {
            NACaldavCarddavSyncSettingView.waitForRemoval(view)
        } else if (state == 1) {
            // When the background restriction check returns false, it opens the system screen for
            // this app's background data restriction setting, addressed by the standard package:
            // URI, and shows a short centered toast explaining the request; otherwise nothing
            // happens.
            if (PermissionChecker.checkBackgroundRestriction(view.viewController) == false) {
                val backgroundSettings = Intent()
                backgroundSettings.setAction(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS)
                backgroundSettings.setData(Uri.parse("package:" + view.viewController.getPackageName()))
                view.startActivity(backgroundSettings)
                val toast: Toast = Toast.makeText(view.viewController, view.getStringOrEmpty(R.string.davserver_request_datasaver_setting_msg), Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
        } else {
            NACaldavCarddavSyncSettingView.onRemoveFinished(view)
        }
    }

}
