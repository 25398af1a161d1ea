/*
 * Routes a dialog choice to SyncSettingsFragment: mode 0 goes to onPeriodSyncChosen and any other
 * mode to onNormalSyncChosen, each receiving the refs, fragment, state, dialog and chosen index as
 * given.
 */
package app.settings

import android.content.DialogInterface

class SettingDialogClickListener(val holderRef: kotlin.jvm.internal.Ref.IntRef, val counterRef: kotlin.jvm.internal.Ref.ObjectRef<IntArray>, val dialogs: SyncSettingsFragment, val options: FidoLoginState, val mode: Int) : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface, which: Int) {
        when(mode){

            0 -> {
                SyncSettingsFragment.onPeriodSyncChosen(holderRef, counterRef, dialogs, options, dialog, which)
            }
            else -> {
                SyncSettingsFragment.onNormalSyncChosen(holderRef, counterRef, dialogs, options, dialog, which)
            }
        }
    }
}
