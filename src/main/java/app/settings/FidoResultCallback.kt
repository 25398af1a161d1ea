/*
 * A register-check callback that ignores its result and map and only clears the fragment's
 * requestInProgress flag.
 */
package app.settings

import com.cyvotec.gwoneui.datastore.FidoCallbackResult

internal class FidoResultCallback(private val owner: FidoSettingFragment) : Function2<FidoCallbackResult, Map<*, *>?, Unit> {

    override fun invoke(result: FidoCallbackResult, resultMap: Map<*, *>?) {
        owner.requestInProgress = false
    }

}
