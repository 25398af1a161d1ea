/*
 * Callback receiving a tab item, its index and its selection state.
 */
package app.navigation

interface TabItemListener {
    fun onTabItemSelected(item: TabBarItem, index: Int, selected: Boolean)
}
