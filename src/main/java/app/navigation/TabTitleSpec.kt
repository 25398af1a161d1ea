package app.navigation

/**
 * Only index can be read afterwards. viewId and menuViewID have no default.
 */
class TabTitleSpec (
    title: String = "",
    val index: Int = 0,
    viewId: Int,
    menuViewID: Int
) {
}
