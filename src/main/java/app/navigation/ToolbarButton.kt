package app.navigation

import android.widget.Button

import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.ToolbarButtonName

class ToolbarButton(
    button: Button? = null,
    val iconResId: Int = 0,
    label: String = "",
    val buttonName: ToolbarButtonName = ToolbarButtonName.none,
    val backgroundColor: Int = R.color.tool_bar_background,
    val unselectColor: Int = R.color.skin_btn_unselect_color,
    extra: Any? = null,
    views: ButtonViews? = null
) {
    // Both always start empty; the views are attached later through the setter.
    private var extra: Any? = null
    var views: ButtonViews? = null

    // The form the browser builds its buttons with: the image is kept in iconResId, which the
    // toolbar shows as the button's icon
    constructor(imageResId: Int, buttonName: ToolbarButtonName) : this(null, imageResId, "", buttonName)

    /**
     * Only a multi button shows the count. For any other name, or before views are attached, the
     * call does nothing.
     */
    fun setCountText(count: String) {
        if (buttonName == ToolbarButtonName.multi)
            views?.name?.text = count
    }
}
