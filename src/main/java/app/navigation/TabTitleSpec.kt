package app.navigation

/**
 * Only index can be read afterwards; it carries the icon drawable, which the screens give under
 * the names iconRes, iconResId or icon.
 */
class TabTitleSpec (
    title: String? = "",
    index: Int = 0,
    viewId: Int = 0,
    menuViewID: Int = 0,
    iconRes: Int = index,
    iconResId: Int = iconRes,
    icon: Int = iconResId,
) {
    val index: Int = icon
}
