/*
 * Callback receiving a selected tab, identified only by an Int.
 */
package app.navigation

interface TabSelectListener {

    fun onTabSelected(tabItem: Int)
}
