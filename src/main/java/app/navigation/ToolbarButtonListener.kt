/*
 * Callbacks for tapping or long-pressing a toolbar button at a position.
 */
package app.navigation

interface ToolbarButtonListener {
    fun onButtonTap(button: ToolbarButton, position: Int)
    fun onButtonLongPress(button: ToolbarButton, position: Int)
}
