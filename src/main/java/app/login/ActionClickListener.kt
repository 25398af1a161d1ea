/*
 * Routes a click to the owning fragment: id 0 selects the item at this position, and any other id
 * performs its action.
 */
package app.login

import android.view.View

internal class ActionClickListener(
    private val owner: MultiViewerFragment,
    private val position: Int,
    private val id: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (id) {
            0 -> owner.selectItem(position)
            else -> owner.performAction(position)
        }
    }
}
