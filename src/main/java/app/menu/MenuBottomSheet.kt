/*
 * Shows a list of NAGwMenu entries in a bottom sheet and reports the user's choice through
 * ResultListener. The mode picks both the title text and the result: ADD returns code 9 with the
 * chosen menu item, and REPLACE returns code 10 with its position. The sheet closes after a valid
 * pick, and the callback is optional.
 */
package app.menu

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import app.util3.FileLogger
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.NAGwMenu

class MenuBottomSheet(
    context: Context,
    private val menuItems: List<NAGwMenu>,
    private val mode: MenuMode,
    private val callback: ResultListener?
) : BottomSheetDialog(context), AdapterView.OnItemClickListener {

    enum class MenuMode {
        ADD,
        REPLACE
    }

    private lateinit var listView: ListView

    init {
        val view = layoutInflater.inflate(R.layout.content_bottom_sheet_menu, null)
        listView = view.findViewById(R.id.bottom_sheet_listview)
        val titleView: TextView = view.findViewById(R.id.bottom_sheet_title)
        // Each mode joins a title and a subtitle resource with a newline, so the header takes two
        // lines.
        titleView.text =
            if (mode == MenuMode.ADD)
                this.context.getText(R.string.menu_add_title).toString() + "\n" + this.context.getText(R.string.menu_add_sub_title)
            else
                this.context.getText(R.string.menu_move_title).toString() + "\n" + this.context.getText(R.string.menu_move_sub_title)
        // The list view's own context is passed, so MenuAdapter always gets a non-null context and
        // can inflate rows.
        listView.adapter = MenuAdapter(listView.context, menuItems)
        listView.setOnItemClickListener(this)
        setContentView(view)
    }

    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        FileLogger.writeLog(31, "onItemClick position = $position")
        val item = adapterView?.adapter?.getItem(position)
        // MenuAdapter.getItem returns the entry at that position, so the check passes for every
        // row. If it failed, nothing would be reported and the sheet would stay open.
        if (item != null && item is NAGwMenu) {
            FileLogger.writeLog(31, "item = $item")
            // The defaults -1 and null would reach the callback only for a mode other than ADD or
            // REPLACE.
            var returnCode = -1
            var returnValue: Any? = null
            if (mode == MenuMode.ADD) {
                returnCode = 9
                returnValue = item
            } else if (mode == MenuMode.REPLACE) {
                returnCode = 10
                // The list position is returned rather than the item, so the receiver must index
                // its own copy of the same list.
                returnValue = position
            }
            callback?.onResult(returnCode, returnValue)
            // Dismissing after the callback means the sheet closes even if there is no callback,
            // and it closes only once per pick.
            dismiss()
        }
    }

}
