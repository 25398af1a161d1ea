package app.webview;

import java.util.Map;

import org.json.JSONArray;

import app.util3.FileLogger;

/**
 * A pending-callback holder. Stores a {@code Map<String,Object>} params and a {@code CallbackContext}
 * callback; {@code executeCallback()} passes the "params" entry to the callback via
 * {@code sendSuccess} and then {@code clear()} nulls both fields. {@code hasCallback()} returns
 * whether a callback is set.
 */
public class PendingCallback {

    protected WebViewSession host;

    public Map<String, Object> params;
    public CallbackContext callback;

    public PendingCallback(WebViewSession host) {
        this.host = host;
    }

    public void clear() {
        this.params = null;
        this.callback = null;
    }

    public void execute(String pluginClassName, String methodName, JSONArray params,
                        CallbackContext callback) {
    }

    public void executeCallback() {
        FileLogger.writeLog(31, "excuteTempCallback()");
        if (callback != null) {
            String paramString = (String) params.get("params");
            FileLogger.writeLog(31, "params : \n" + paramString);

            if (paramString != null) {
                callback.sendSuccess(paramString);
            }
        }
        clear();
    }

    // the callback under the name the activity reads it by
    public CallbackContext getCallbackContext() {
        return callback;
    }

    public boolean hasCallback() {
        return callback != null;
    }
}
