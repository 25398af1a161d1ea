package app.navigation

import android.view.View
import com.cyvotec.gwoneui.components.NAToolBar

/**
 * Long-press listener of one toolbar button; the bar reports it to its listener.
 */
class ToolbarLongClickListener(
    private val bar: NAToolBar,
    private val item: ToolbarButton,
    private val position: Int,
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean = bar.onItemLongClick(bar, item, position, view)
}
