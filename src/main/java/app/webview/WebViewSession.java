package app.webview;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Lazily created process-wide singleton; every field is plain public state shared by all callers.
 */
public class WebViewSession {

	private static WebViewSession instance;

	public static WebViewSession getInstance() {
		if(null == instance) {
			instance = new WebViewSession();
		}
		return instance;
	}

	public Activity activity;
	public NAWebKitFragment webViewBridge;
	public PluginManager pluginManager = null;
	public ToolbarEventDispatcher webPageClient;
	public EventDelegate resultHandler = null;

	public ValueCallback<Uri[]> filePathCallback;
	public Uri cameraImageUri;
}
