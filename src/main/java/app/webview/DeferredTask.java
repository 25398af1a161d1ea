/*
 * Defers web-view work to a looper thread as a Runnable. The same four fields serve three
 * unrelated jobs. Each constructor fixes kind and fills target, action and argument with different
 * types, and run casts them back according to kind. WebChromeClientImpl.onCreateWindow posts kind
 * 0 through runOnUiThread for each URL a popup window tries to load, and
 * JsBridge.excuteEventListener posts kind 1 through a Handler.
 */
package app.webview;

import android.webkit.WebView;

import com.cyvotec.gwoneui.datastore.NAProperties;

import app.util3.FileLogger;

import java.net.URL;

/**
 * A deferred-execution task that implements {@link Runnable}. The {@link #run()} method dispatches
 * on {@code kind}: 0 hands a popup window's URL to the controller and destroys the popup view,
 * 1 adds or removes a page event listener ("addEventListener" / "removeEventListener"),
 * 2 delegates to the {@link NAWebKitFragment} static helper.
 */
public final class DeferredTask implements Runnable {

    /**
     * Only the constructors set this, to 0, 1 or 2, so the casts in run always match the types
     * that were stored.
     */
    public final int kind;
    public final Object target;
    public final String action;
    public final Object argument;

    public DeferredTask(final WebChromeClientImpl client, final String url, final WebView popupView) {
        this.kind = 0;
        this.target = client;
        this.action = url;
        this.argument = popupView;
    }

    public DeferredTask(final JsBridge bridge, final String action, final String eventName) {
        this.kind = 1;
        this.target = bridge;
        this.action = action;
        this.argument = eventName;
    }

    public DeferredTask(final String method, final NAWebKitFragment controller, final String payload) {
        this.kind = 2;
        this.action = method;
        this.target = controller;
        this.argument = payload;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                WebChromeClientImpl client = (WebChromeClientImpl) this.target;
                String url = (String) this.action;
                WebView newWin = (WebView) this.argument;
                // A null URL only destroys the popup and loads nothing.
                if (url == null) {
                    newWin.destroy();
                } else {
                    String host = "";
                    // The host is parsed only for the log lines below; a malformed URL leaves it
                    // empty and is still loaded.
                    try {
                        URL uri = new URL(url);
                        host = uri.getHost();
                    } catch (final Exception ignored) {
                        // URL 파싱에 실패하면 빈 호스트로 처리한다.
                    }
                    FileLogger.writeLog(31, "   getGwMobileDomain = " + NAProperties.getGwMobileDomain());
                    FileLogger.writeLog(31, "   host = " + host);
                    // The URL is handed to the controller before the popup is destroyed, because
                    // the popup exists only to catch this navigation and is never shown.
                    client.controller.loadUrlInDelegate(url);
                    newWin.destroy();
                }
                break;
            case 1:
                JsBridge bridge = (JsBridge) this.target;
                String action = (String) this.action;
                String eventName = (String) this.argument;
                if (action.equals("addEventListener")) {
                    ValueHolder holder = new ValueHolder();
                    holder.setValue(eventName);
                    bridge.host.webPageClient.register(eventName, holder);
                    // onDeviceReady is fired right away with one empty-string argument, so a page
                    // that registers late still receives it; nothing fires when no controller is
                    // attached.
                    if (eventName.equals("onDeviceReady")) {
                        String[] eventArgs = {""};
                        NAWebKitFragment controller = bridge.host.webViewBridge;
                        if (controller != null) {
                            controller.webView.callEventListener(eventName, eventArgs);
                        }
                    }
                } else if (action.equals("removeEventListener")) {
                    bridge.host.webPageClient.unregister(eventName);
                }
                break;
            // Reached for any kind other than 0 and 1, which here is only kind 2 from the third
            // constructor.
            default:
                NAWebKitFragment.dispatchJsMethod(
                        (String) this.action,
                        (NAWebKitFragment) this.target,
                        (String) this.argument);
                break;
        }
    }
}
