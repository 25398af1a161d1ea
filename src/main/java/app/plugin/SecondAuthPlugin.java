/*
 * Answers the page plug-in's calls: only the "authResult" method is handled, and any other method
 * gets an error reply. The three string parameters (result code, message, access token) go into a
 * map. That map is passed to the host session's resultHandler as an "authResult" event, after
 * success is reported to the page.
 */
package app.plugin;

import app.util3.FileLogger;
import app.webview.CallbackContext;
import app.webview.PendingCallback;
import app.webview.WebViewSession;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * The page's "M2ndAuth" plug-in: the second-factor (security certificate) page reports its result.
 */
public class SecondAuthPlugin extends PendingCallback {

    public SecondAuthPlugin(WebViewSession host ) {
        super( host );
    }

    @Override
    public void execute(String action, String method, JSONArray params, CallbackContext callback) {
        // 2차 인증 결과 전달
        if( "authResult".equals( method)) {
            FileLogger.writeLog( 31, "authResult()" );
            HashMap<String,Object> data = new HashMap<>();
            // Parameters are read by position 0 to 2, and a missing entry becomes "", so the map
            // always holds all three keys.
            data.put( "resultCode", params.optString( 0, "" ) );
            data.put( "resultMsg", params.optString( 1, "" ) );
            data.put( "accessToken", params.optString( 2, "" ) );
            // The page gets its success reply before the handler runs, and it gets it even when no
            // handler is set.
            callback.sendSuccess();
            if( this.host.resultHandler != null ) {
                this.host.resultHandler.onEvent( "authResult", data );
            }
        }
        else {
            callback.sendError( "not found method" );
        }
    }
}
