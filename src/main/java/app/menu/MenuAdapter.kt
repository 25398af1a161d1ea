/*
 * Adapts a fixed list of NAGwMenu entries for a ListView, and each row shows only the entry's
 * title. Row position is both the index into the list and the item id.
 */
package app.menu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.NAGwMenu

class MenuAdapter : BaseAdapter {

    private val items: List<NAGwMenu>
    private var inflater: LayoutInflater? = null

    constructor(context: Context?, items: List<NAGwMenu>) : super() {
        this.items = items
        // The inflater stays null when no context was given, and getView then returns null.
        inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the id, so ids are stable only while the list itself does not
        // change.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val item = items[position]
        // A new row is inflated on every call, and convertView is not used.
        val view = inflater?.inflate(R.layout.list_item_menu, parent, false)
        val nameView = view?.findViewById<TextView>(R.id.list_item_menu_title)
        nameView?.text = item.title

        return view
    }

}
