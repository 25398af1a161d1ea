/*
 * Callbacks a web view host implements to hear about network and pause changes, load failures,
 * page events and script results.
 */
package app.webview

interface WebKitListener {
	fun onNetworkChanged(networkState: Boolean)
	fun onVisibilityChanged(isPaused: Boolean)
    fun onLoadFailed(view: NAWebKitFragment?, errorMessage: String? = null)
	fun onPageEvent(view: NAWebKitFragment, type: String, eventName: String)
	fun onScriptResult(view: NAWebKitFragment?, type: String, eventName: String, resultHashMap: HashMap<String, String>? = null)
}
