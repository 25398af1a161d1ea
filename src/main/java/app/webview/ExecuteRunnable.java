/*
 * Runs one plugin call on the UI thread, posted by JsBridge.excute. It wraps callbackId and the
 * bridge's WebView in a CallbackContext and hands the call to the session's plugin manager.
 */
package app.webview;

import app.util3.FileLogger;

public final class ExecuteRunnable implements Runnable {
    public final JsBridge bridge;
    public final String callbackId;
    public final String pluginClassName;
    public final String methodName;
    public final String params;

    public ExecuteRunnable(final JsBridge bridge, final String callbackId, final String pluginClassName,
            final String methodName, final String params) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginClassName = pluginClassName;
        this.methodName = methodName;
        this.params = params;
    }

    @Override
    public void run() {
        final JsBridge bridge = this.bridge;
        // Any exception, including one from the plugin or from a missing webViewBridge, is only
        // logged, so the UI thread survives and this code sends no reply to the callback.
        try {
            final WebViewSession host = bridge.host;
            final CallbackContext callbackContext = new CallbackContext(
                    host.webViewBridge.webView, callbackId, host.webViewBridge);
            host.pluginManager.execute(pluginClassName, methodName, params, callbackContext);
        } catch (final Exception e) {
            FileLogger.writeLog(31, e.toString());
        }
    }
}
