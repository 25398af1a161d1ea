/*
 * Is the object the page's JavaScript calls into. Plugin calls and event-listener changes are
 * moved onto a looper thread. Every other method forwards a named event to controller.onJsCall
 * with one string argument.
 */
package app.webview;

import android.app.Activity;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import app.util3.FileLogger;

public class JsBridge {
    /**
     * Also read by ExecuteRunnable and DeferredTask for the activity, plugin manager, page client
     * and controller.
     */
    protected WebViewSession host;
    private NAWebKitFragment controller;

    public JsBridge(WebViewSession host, NAWebKitFragment controller) {
        this.host = host;
        this.controller = controller;
    }

    @JavascriptInterface
    public void excute(final String pluginClassName, final String methodName,
                       final String params, final String callbackId) {
        FileLogger.writeLog(31,
                "excute pluginClassName = " + pluginClassName + ", methodName = " + methodName
                        + ", params = " + params);

        // The call is dropped when there is no activity or it is finishing, so the page's callback
        // then gets no answer.
        final Activity activity = host.activity;
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new ExecuteRunnable(JsBridge.this, callbackId, pluginClassName,
                    methodName, params));
        }
    }

    @JavascriptInterface
    public void excuteEventListener(final String action, final String eventName) {
        FileLogger.writeLog(31,
                "excuteEventListener action = " + action + ", eventName = " + eventName);
        // Handler() binds to the Looper of the calling thread, and the add or remove runs there
        // later rather than inside this call.
        Handler h = new Handler();
        h.post(new DeferredTask(this, action, eventName));
    }

    @JavascriptInterface
    public void onClickMobileWebButton() {
        controller.onJsCall("onClickMobileWebButton", "");
    }

    @JavascriptInterface
    public void onClickMobileAppButton() {
        controller.onJsCall("onClickMobileAppButton", "");
    }

    /**
     * Only linkUrl is passed on; linkid and linkCaption are not used.
     */
    @JavascriptInterface
    public void onClickWebShortcutIcon(String linkid, String linkCaption, String linkUrl) {
        controller.onJsCall("onClickWebShortcutIcon", linkUrl);
    }

    /**
     * Only linkid is passed on; linkUrl is not used.
     */
    @JavascriptInterface
    public void onClickAppShortcutIcon(String linkid, String linkUrl) {
        controller.onJsCall("onClickAppShortcutIcon", linkid);
    }

    @JavascriptInterface
    public void onWindowClose() {
        controller.onJsCall("onWindowClose", "");
    }

    @JavascriptInterface
    public void webLogout() {
        controller.onJsCall("webLogout", "");
    }

    @JavascriptInterface
    public void webSessionTimeout() {
        controller.onJsCall("webSessionTimeout", "");
    }

    /**
     * Both parts are joined with ";", so fileMax "5" and listPath "a.jpg" become "5;a.jpg".
     */
    @JavascriptInterface
    public void upLoadFile(String fileMax, String listPath) {
        controller.onJsCall("upLoadFile", fileMax + ";" + listPath);
    }

    /**
     * This overload passes an empty fileMax, so "a.jpg" arrives as ";a.jpg".
     */
    @JavascriptInterface
    public void upLoadFile(String listPath) {
        this.upLoadFile("", listPath);
    }

    @JavascriptInterface
    public void gotoMainHome() {
        controller.onJsCall("gotoMainHome", "");
    }

    @JavascriptInterface
    public void openAdressbookPage(String url) {
        controller.onJsCall("openAdressbookPage", url);
    }

    @JavascriptInterface
    public void adressbookAttachUsers(String data, String domainId) {
        controller.onJsCall("adressbookAttachUsers", data + ";" + domainId);
    }

    @JavascriptInterface
    public void adressbookClose() {
        controller.onJsCall("adressbookClose", "");
    }

    /**
     * Only url is passed on; data is not used.
     */
    @JavascriptInterface
    public void requestConvertHomeURL(String url, String data) {
        controller.onJsCall("requestConvertHomeURL", url);
    }

    @JavascriptInterface
    public void runMobileBrowser(String url) {
        controller.onJsCall("runMobileBrowser", url);
    }

    @JavascriptInterface
    public void runUrlScheme(String strUrlScheme, String strParams) {
        controller.onJsCall("runUrlScheme", strUrlScheme + ";" + strParams);
    }
}
