package app.navigation

import android.widget.LinearLayout
import android.widget.TextView

class ButtonViews {

    lateinit var layout: LinearLayout
    lateinit var name: TextView

}
