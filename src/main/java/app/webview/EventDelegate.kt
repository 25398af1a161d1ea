/*
 * Receives a named action with optional arguments from the web layer.
 */
package app.webview

interface EventDelegate {
	fun onEvent(action: String, args: Map<String, Any>?)
}
