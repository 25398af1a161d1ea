package app.navigation

import android.widget.LinearLayout
import android.widget.TextView

class ButtonViews {

    lateinit var layout: LinearLayout
    lateinit var name: TextView

    // The name the toolbar uses for name
    var label: TextView
        get() = name
        set(value) { name = value }

}
