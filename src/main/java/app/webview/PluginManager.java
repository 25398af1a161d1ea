/*
 * Maps namespaces to PendingCallback plugins and sends calls to them. execute looks up the
 * namespace, parses the JSON argument string into a JSONArray and passes the action to the plugin.
 * An unknown namespace is reported through the given context instead of throwing. getPlugin,
 * getSuper and find all do the same lookup.
 */
package app.webview;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginManager {

    private Map<String, PendingCallback> plugins = new HashMap<String, PendingCallback>();
    /**
     * Stored only for getCallbackContext; execute uses the context it is passed, not this field.
     */
    private CallbackContext callbackContext = null;

    /**
     * The session argument is not kept.
     */
    public PluginManager(WebViewSession webViewSession) {
    }
    
    public void registerPlugin(String nameSpace, PendingCallback plugin) {
        // Registering the same namespace again replaces the earlier plugin.
        plugins.put(nameSpace, plugin);
    }
    
    public void execute(String nameSpace, String action, String paramJson, CallbackContext transitionContext) throws JSONException {
        PendingCallback plugin = plugins.get(nameSpace);
        if (plugin != null) {
            // A missing argument string counts as an empty argument list.
            if (paramJson == null) {
                paramJson = "[]";
            }

            // Malformed JSON throws JSONException to the caller before the plugin is reached.
            JSONArray params = new JSONArray(paramJson);
            plugin.execute(nameSpace, action, params, transitionContext);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("[").append(nameSpace).append("] not found plugin!!");
            // For example, namespace "camera" gives the error text "[camera] not found plugin!!".
            transitionContext.sendError(sb.toString());
        }
    }

    public PendingCallback getPlugin(String nameSpace) {
        return plugins.get(nameSpace);
    }

    // getPlugin under the names the browser and the activity call it by
    public PendingCallback getSuper(String nameSpace) {
        return getPlugin(nameSpace);
    }

    public PendingCallback find(String nameSpace) {
        return getPlugin(nameSpace);
    }

    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }
    
}
