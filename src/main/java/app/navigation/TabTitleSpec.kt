package app.navigation

/**
 * Only iconRes can be read afterwards. viewId and menuViewID have no default.
 */
class TabTitleSpec (
    title: String = "",
    val iconRes: Int = 0,
    viewId: Int,
    menuViewID: Int
) {
    // The form the screens use: only the icon, which the bar shows from iconRes
    constructor(iconRes: Int = 0) : this("", iconRes, 0, 0)
    // The form with a title, which the bar does not show
    constructor(title: String?, iconRes: Int) : this(title ?: "", iconRes, 0, 0)
}
