/*
 * Process-wide holder for the current web view session state: the activity, the bridge fragment,
 * the plugin manager, the page client, the result delegate, and the pending file chooser callback
 * with the camera image URI. Its fields are public. The accessor pairs below read and write the
 * same fields under several names, so a write through one name is seen through all the others.
 */
package app.webview;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;

public class WebViewSession {

	private static WebViewSession instance;

	public static WebViewSession getInstance() {
		// The instance is created on the first call, and later calls return the same object.
		if(null == instance) {
			instance = new WebViewSession();
		}
		return instance;
	}

	/**
	 * Fields start out null until callers assign them, either directly or through the setters
	 * below.
	 */
	public Activity activity;
	public NAWebKitFragment webViewBridge;
	public PluginManager pluginManager = null;
	public ToolbarEventDispatcher webPageClient;
	public EventDelegate resultHandler = null;

	/**
	 * The file chooser's callback and the camera image URI are public fields with no setters here.
	 */
	public ValueCallback<Uri[]> filePathCallback;
	public Uri cameraImageUri;

	// The same state under the names WebKitManager and the activity use.
	public PluginManager getWebViewPluginManager() { return pluginManager; }
	public void setWebViewPluginManager(PluginManager m) { pluginManager = m; }
	public PluginManager getCallbackRegistry() { return pluginManager; }
	public ToolbarEventDispatcher getWebViewClient() { return webPageClient; }
	public void setWebViewClient(ToolbarEventDispatcher c) { webPageClient = c; }
	public ToolbarEventDispatcher getEventDispatcher() { return webPageClient; }
	public ToolbarEventDispatcher getToolbarEvents() { return webPageClient; }
	public EventDelegate getEventPluginInterface() { return resultHandler; }
	public void setEventPluginInterface(EventDelegate d) { resultHandler = d; }
	public NAWebKitFragment getActiveWebKitView() { return webViewBridge; }
	public void setActiveWebKitView(NAWebKitFragment f) { webViewBridge = f; }
	public NAWebKitFragment getJsBridge() { return webViewBridge; }
	public Uri getMCapturedImageURI() { return cameraImageUri; }
}
