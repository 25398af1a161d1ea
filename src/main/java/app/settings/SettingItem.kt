package app.settings

import com.cyvotec.gwoneui.datastore.SettingItemType

/**
 * tag identifies the row to listeners; index and sectionTitle are constructor parameters only and
 * are never stored.
 */
class SettingItem(
    id: Int = 0,
    val type: SettingItemType = SettingItemType.default_,
    index: Int = 0,
    sectionTitle: String? = "",
    title: String = "",
    var value: String = "",
    subTitle: String? = "",
    isChecked: Boolean = false,
    val selectedData: Any? = Any(),
    payload: Any? = Any(),
    private val extra: Any? = Any(),
    // The screens name some of these values differently: the do-not-disturb rows give the title,
    // subtitle and custom layout, the log prefix row its text watcher, the auto-login row its
    // state under these names.
    titleString: String = title,
    subString: String? = subTitle,
    layoutResId: Any? = payload,
    textWatcher: Any? = layoutResId,
    checked: Boolean = isChecked,
) {
    val tag: Int = id
    val title: String = titleString
    val subTitle: String = subString ?: ""
    var isChecked: Boolean = checked
    val payload: Any? = textWatcher

    var checked: Boolean
        get() = isChecked
        @JvmName("setCheckedState") set(value) { isChecked = value }
}
