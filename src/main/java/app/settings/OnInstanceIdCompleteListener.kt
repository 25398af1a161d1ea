package app.settings

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult

/**
 * Hands the push token to the push settings screen once it is known. The mode says which request
 * follows: 0 sends the master switch, 1 a module switch, 2 reloads the settings after a save,
 * 3 loads them when the screen opens (given as a completion listener).
 */
class OnInstanceIdCompleteListener(private val fragment: PushSettingFragment, private val mode: Int) :
    OnSuccessListener<InstanceIdResult>, OnCompleteListener<InstanceIdResult> {

    override fun onSuccess(result: InstanceIdResult) {
        when (mode) {
            0 -> PushSettingFragment.onTokenUpdateNotiInfo(fragment, result)
            1 -> PushSettingFragment.onTokenUpdateNotiInfoSecond(fragment, result)
            2 -> PushSettingFragment.onTokenLoadPushSettingRetry(fragment, result)
            3 -> PushSettingFragment.onTokenLoadPushSetting(fragment, result)
        }
    }

    override fun onComplete(task: Task<InstanceIdResult>) {
        // A failed task has no token, and then no request is sent.
        if (task.isSuccessful) {
            task.result?.let { onSuccess(it) }
        }
    }
}
