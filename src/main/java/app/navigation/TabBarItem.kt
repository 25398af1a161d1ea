package app.navigation

import android.widget.ImageView

import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.DispStatus

/**
 * The colour defaults are resource ids, not resolved colour values.
 */
class TabBarItem (
    val title: String = "",
    val iconResId: Int = 0,
    val tag: DispStatus = DispStatus.none,
    view: ImageView? = null,
    private val appExeInfo: Map<String, Any> = emptyMap(),
    val selectedBackgroundColor: Int = R.color.tab_bar_background_on,
    val normalBackgroundColor: Int = R.color.tab_bar_background,
    val selectedTintColor: Int = R.color.tab_bar_background_on,
    val normalTintColor: Int = R.color.tab_bar_background
) {

    /**
     * Prints only title, tag and appExeInfo. The icon, view and colours are left out.
     */
    // The form the main tab builds its tabs with: the selected tab's icon is the on image, the others' the off image
    constructor(
        title: String,
        onImg: Int,
        offImg: Int,
        params: Map<String, Any> = emptyMap(),
        tag: DispStatus,
    ) : this(title, offImg, tag, null, params, onImg, offImg)

    override fun toString(): String {
        return "NATabBarItem(title='$title', tag=$tag, appExeInfo=$appExeInfo)"
    }
}
