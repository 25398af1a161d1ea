/*
 * Picks a behaviour from an integer type fixed by the constructor overload, like
 * DialogActionListener, but each instance also carries an extra value that the action needs
 * besides target. onClick casts both fields back. It then either runs the action itself (exit the
 * app, hide the keyboard, return entered text) or passes both values, with the dialog and button
 * index, to a static method on the target's class.
 */
package app.util3

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import app.menu.AffiliateSelectDialog
import app.menu.DepartmentSelectDialog
import app.menu.LanguageSelectDialog
import app.menu.PhoneActionDialog
import app.settings.SyncSettingsFragment
import app.webview.DialogHelper
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAProperties

class DialogClickListener : DialogInterface.OnClickListener {
    val extra: Any
    /**
     * Nullable only for type 0, where a null Runnable selects the built-in exit path.
     */
    val target: Any?
    val type: Int

    constructor(target: Runnable?, extra: Activity) {
        this.type = 0
        this.target = target
        this.extra = extra
    }

    constructor(target: PhoneActionDialog, extra: String) {
        this.type = 1
        this.target = target
        this.extra = extra
    }

    constructor(target: LanguageSelectDialog, extra: List<*>) {
        this.type = 2
        this.target = target
        this.extra = extra
    }

    constructor(target: AffiliateSelectDialog, extra: List<*>) {
        this.type = 3
        this.target = target
        this.extra = extra
    }

    constructor(target: DepartmentSelectDialog, extra: List<*>) {
        this.type = 4
        this.target = target
        this.extra = extra
    }

    constructor(target: SyncSettingsFragment, extra: EditText) {
        this.type = 5
        this.target = target
        this.extra = extra
    }

    constructor(target: EditText, extra: DialogHelper.ResultCallback) {
        this.type = 6
        this.target = target
        this.extra = extra
    }

    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        when(type) {
            // A given Runnable replaces the exit entirely; otherwise the app exits unless the
            // activity is already finishing.
            0 -> {
                val runnable = this.target as Runnable?
                val activity = this.extra as Activity

                if (runnable != null) {
                    runnable.run()
                } else {
                    if (activity.isFinishing) {
                        FileLogger.writeLog(
                            31,
                            "ExitApp  isFinishing......"
                        )
                    } else {

                        // The login flag, the collector's handled flag and pending push data are
                        // cleared before the activity tasks are finished.
                        NAProperties.shared
                        NAProperties.login = false
                        SharedDataCollector.getInstance().handled = false
                        NADataStore.shared.fcmPushData = null

                        try {
                            // An activity embedded in a parent finishes its affinity through the
                            // parent; any failure is only printed.
                            if (activity!!.parent != null) {
                                activity!!.getParent().finishAffinity()
                            } else {
                                activity!!.finishAffinity()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            }
            1 -> {
                val dialog = this.target as PhoneActionDialog
                val text = this.extra as String

                PhoneActionDialog.startContactAction(dialog, text, dialogInterface, i)
            }
            2 -> {
                val dialog = this.target as LanguageSelectDialog?
                val languageList = this.extra as List<String>?
                LanguageSelectDialog.applyLanguage(dialog, languageList, dialogInterface, i)
            }
            // The !! casts make a null target or list throw here rather than in applyDepartment,
            // unlike type 2, which passes nullable values through.
            3 -> AffiliateSelectDialog.applyDepartment(
                (this.target as AffiliateSelectDialog?)!!,
                (this.extra as List<String>?)!!,
                dialogInterface,
                i
            )
            4 -> {
                val dialog = this.target as DepartmentSelectDialog
                val departmentList = this.extra as List<String>

                DepartmentSelectDialog.applyDepartmentWithRelogin(
                    (dialog),
                    (departmentList),
                    dialogInterface,
                    i
                )
            }
            5 -> {
                val syncSettingsFragment = this.target as SyncSettingsFragment
                val input = this.extra as EditText

                // Reaches the input method service through the fragment's viewController and hides
                // the keyboard tied to the EditText's window.
                val imm = syncSettingsFragment!!.viewController.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(input!!.getWindowToken(), 0)
            }
            else -> {
                val callback = this.extra as DialogHelper.ResultCallback
                val input = this.target as EditText

                // Reports success with the field's current text; the button index i is not
                // consulted.
                callback!!.onResult(true, input!!.getText().toString())
            }
        }
    }
}
