package app.settings

import com.cyvotec.gwoneui.datastore.SettingItemType

/**
 * tag identifies the row to listeners; index and sectionTitle are constructor parameters only and
 * are never stored.
 */
class SettingItem(
    val tag: Int = 0,
    val type: SettingItemType = SettingItemType.default_,
    index: Int = 0,
    sectionTitle: String = "",
    val title: String = "",
    var value: String = "",
    val subTitle: String = "",
    var isChecked: Boolean = false,
    val selectedData: Any = Any(),
    val payload: Any = Any(),
    private val extra: Any = Any(),
)
