/*
 * Holds the single WebViewSession that the web layer shares, and wires it up. init stores the
 * session, sets its activity, web view client and plugin manager, and registers each plugin under
 * the name scripts call it by. The other methods read engin, which is lateinit, so init must run
 * first or they throw. The manager also sets the active fragment, the event delegate and the
 * pending callback context.
 */
package app.webview

import android.app.Activity
import androidx.fragment.app.Fragment
import app.plugin.AppPlugin
import app.plugin.DeviceInfoPlugin
import app.plugin.InAppBrowserPlugin
import app.plugin.ModulePlugin
import app.plugin.PhoneActionHandler
import app.plugin.SecondAuthPlugin
import app.plugin.SharePlugin
import app.util3.FileLogger

object WebKitManager {
	private lateinit var engin: WebViewSession

	@JvmStatic
	fun getCallbackContext(): CallbackContext = engin.webViewPluginManager.callbackContext

	@JvmStatic
	fun getEngine(): WebViewSession = engin

	@get:JvmName("engineProperty")
	val engine: WebViewSession get() = engin

	@JvmStatic
	fun init(act: Activity) {
		val engine = WebViewSession.getInstance()
		this.engin = engine
		engine.activity = act
		engine.webViewClient = ToolbarEventDispatcher(engine)
		engine.webViewPluginManager = PluginManager(engine)
		engine.webViewPluginManager.registerPlugin("App", AppPlugin(engine))
		engine.webViewPluginManager.registerPlugin("Device", DeviceInfoPlugin(engine))
		engine.webViewPluginManager.registerPlugin("Contacts", ModulePlugin(engine, 0))
		engine.webViewPluginManager.registerPlugin("Fido", InAppBrowserPlugin(engine, 0))
		engine.webViewPluginManager.registerPlugin("Location", ModulePlugin(engine, 2))
		engine.webViewPluginManager.registerPlugin("GwLink", ModulePlugin(engine, 1))
		engine.webViewPluginManager.registerPlugin("Share", SharePlugin(engine))
		engine.webViewPluginManager.registerPlugin("QRCode", InAppBrowserPlugin(engine, 2))
		engine.webViewPluginManager.registerPlugin("M2ndAuth", SecondAuthPlugin(engine))
		engine.webViewPluginManager.registerPlugin("StartApp", PhoneActionHandler(engine))
		engine.webViewPluginManager.registerPlugin("InAppBrowser", InAppBrowserPlugin(engine, 1))
	}

	/**
	 * Clears the pending context only when called with null or with that very instance, compared
	 * by identity, so clearing an old context leaves a newer one in place.
	 */
	@JvmStatic
	fun clearCallbackContext(callbackContext: CallbackContext?) {
		if (callbackContext == null || engin.webViewPluginManager.callbackContext === callbackContext) {
			engin.webViewPluginManager.setCallbackContext(null)
		}
	}

	@JvmStatic
	fun setDelegate(delegate: EventDelegate) {
		engin.eventPluginInterface = delegate
	}

	/**
	 * A fragment with a browser view becomes active only while that view is visible; a fragment
	 * without one always becomes active.
	 */
	@JvmStatic
	fun setWebView(webKitView: NAWebKitFragment) {
		FileLogger.debug("NAWebKitManager.setWebView()")
		val browserView: Fragment? = webKitView.browserView
		if (browserView != null) {
			if (browserView.isVisible()) {
				FileLogger.debug("setWebView [ " + webKitView.viewName + " ] ")
				engin.activeWebKitView = webKitView
			}
		} else {
			FileLogger.debug("setWebView [ " + webKitView.viewName + " ] ")
			engin.activeWebKitView = webKitView
		}
	}
}
