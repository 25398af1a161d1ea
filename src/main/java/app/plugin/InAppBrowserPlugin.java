/*
 * Serves three groups of page calls from one class, chosen by the mode given at construction: mode
 * 1 opens and closes an in-app browser, mode 0 receives a user-authentication result, and any
 * other mode starts a scanner. Most requests become events on host.resultHandler, skipped when it
 * is null. open also hands its parameters and callback to host.webViewBridge and keeps them in the
 * inherited params and callback fields. startScan keeps only the callback and sends no reply here.
 * close answers success at once, while userAuthResult and excuteScanner send no reply.
 */
package app.plugin;

import app.util.CommonUtils;
import app.util3.FileLogger;
import app.webview.CallbackContext;
import app.webview.PendingCallback;
import app.webview.WebViewSession;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppBrowserPlugin extends PendingCallback {

    /**
     * Fixed per instance; it selects which method names execute accepts, and a name belonging to
     * another mode gets "not found method".
     */
    private final int mode;

    public InAppBrowserPlugin(WebViewSession host, int mode ) {
        super( host );
        this.mode = mode;
    }

    @Override
    public void execute(String action, String method, JSONArray params, CallbackContext callback) {
        switch( mode ) {
            case 1:
                if( "open".equals( method) ) {
                    openBrowser( params, callback );
                }
                else if( "close".equals( method)) {
                    closeBrowser( params, callback );
                }
                else {
                    callback.sendError( "not found method" );
                }
                break;

            case 0:
                // 사용자 인증 처리
                if( "userAuthResult".equals( method)) {
                    FileLogger.writeLog( 31, "userAuthResult()" );
                    try {
                        // If either argument is missing, getString throws before any event is
                        // raised; the error is only printed and the page gets no reply.
                        String code = params.getString( 0 );
                        String message =  params.getString( 1 );
                        FileLogger.writeLog( 31, ">>> code = " + code + ", message = " + message );
                        HashMap<String,Object> data = new HashMap<>();
                        data.put( "code", code );
                        data.put( "message", message );
                        if( this.host.resultHandler != null ) {
                            this.host.resultHandler.onEvent( "userAuthResult", data );
                        }
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                }
                else {
                    callback.sendError( "not found method" );
                }
                break;

            default:
                if( "excuteScanner".equals( method)) {
                    runScanner();
                }
                else if( "startScan".equals( method)) {
                    startScan( callback );
                }
                else {
                    callback.sendError( "not found method" );
                }
            break;
        }
    }

    private void runScanner() {
        if( this.host.resultHandler != null ) {
            this.host.resultHandler.onEvent( "excuteScanner", null );
        }
    }

    private void openBrowser(JSONArray jsonArray, CallbackContext callback ) {
        FileLogger.writeLog( 31, "NAPluginInAppBrowser open()" );
        try {
            // The first argument is JSON text parsed here; url, target, type and data are read as
            // strings, and headers as an array of objects.
            JSONObject json = new JSONObject( jsonArray.getString( 0 ));
            String url = CommonUtils.optString( json, "url" );
            String target = CommonUtils.optString( json, "target" );
            String loadType = CommonUtils.optString( json, "type" );
            String loadData = CommonUtils.optString( json,"data" );
            JSONArray headers = CommonUtils.optJsonArray( json, "headers" );
            // Each header object may hold several name/value pairs, and all are merged into one
            // map, so a later object overrides an earlier one: [{"A":"1"},{"A":"2","B":"3"}] gives
            // A=2 and B=3.
            int size = headers.length();
            HashMap<String,String> headerMap = new HashMap<>();
            for( int i = 0; i < size; i++ ) {
                JSONObject header =  headers.getJSONObject( i );

                for( Iterator<String> iter = header.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    headerMap.put( key, header.getString( key ));
                }
            }
            HashMap<String,Object> param = new HashMap<>();
            param.put( "url", url );
            param.put( "target", target );
            param.put( "type", loadType );
            param.put( "data", loadData );
            param.put( "headers", headerMap );
            // The whole parsed request is also passed on as JSON text under "params".
            param.put( "params", json.toString() );
            // Params and callback are stored and given to the bridge before the event fires, so
            // they are in place when the handler acts; the bridge receives the same map and
            // callback objects.
            this.params = param;
            this.callback = callback;
            this.host.webViewBridge.setBrowserParams( param );
            this.host.webViewBridge.setBrowserCallback( callback );
            if( this.host.resultHandler != null ) {
                this.host.resultHandler.onEvent( "open", param );
            }

        } catch( Exception e ) {
            FileLogger.writeLog( 31, e.toString() );
            // A parse failure answers with the exception text and raises no event.
            callback.sendError( e.toString() );
        }

    }

    private void  closeBrowser(JSONArray jsonArray, CallbackContext callback ) {
        FileLogger.writeLog( 31, "NAPluginInAppBrowser close()" );
        try {
            // The argument must be a JSON object; on any error the browser is still closed, with
            // an empty string instead of the object's text.
            JSONObject json = jsonArray.getJSONObject( 0 );

            this.host.webViewBridge.closeInAppBrowser( json.toString() );
        } catch( Exception e ) {
            FileLogger.writeLog( 31, e.toString() );
            this.host.webViewBridge.closeInAppBrowser( "" );
        }

        // Success is reported in both cases, after the close request.
        callback.sendSuccess();
    }

    private void startScan( CallbackContext callback ) {
        // The callback is stored rather than answered, so nothing is sent to the page from here.
        this.callback = callback;
        if( this.host.resultHandler != null ) {
            this.host.resultHandler.onEvent( "startScan", null );
        }

    }

}
