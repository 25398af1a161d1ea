/*
 * Handles share-related page calls by forwarding them to host.resultHandler as an event name plus
 * a HashMap, skipped when the handler is null. getSharedInfo sends an empty map. reqFileUpload
 * sends moduleName, folderId and a list of ShareFileItem built from selectFiles. Both keep the map
 * and callback in the inherited params and callback fields and send no reply here.
 * shareScreenError forwards errorCode and errorMsg without touching those fields, and unknown
 * names get "not found method".
 */
package app.plugin;

import app.util3.FileLogger;
import app.util.CommonUtils;
import app.webview.CallbackContext;
import app.webview.PendingCallback;
import app.webview.WebViewSession;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharePlugin extends PendingCallback {

    public SharePlugin(WebViewSession host ) {
        super( host );
    }

    /**
     * Holds one selected file's name, extension and size, all as strings exactly as the page sent
     * them, with size not parsed as a number.
     */
    public static class ShareFileItem {
        public String name = "";
        public String ext = "";
        public String size = "";

        public ShareFileItem( String name, String ext, String size ) {
            this.name = name;
            this.ext = ext;
            this.size = size;
        }

        @Override
        public String toString() {
            return "ShareFileItem{" +
                    "name='" + name + '\'' +
                    ", ext='" + ext + '\'' +
                    ", size='" + size + '\'' +
                    '}';
        }
    }

    @Override
    public void execute(String action, String method, JSONArray params, CallbackContext callback) {
        if( "getSharedInfo".equals( method)) {
            // The same empty map is stored in params and passed to the handler, so anything the
            // handler puts into it is also visible through params.
            HashMap<String,Object> param = new HashMap<>();
            this.params = param;
            this.callback = callback;
            if( this.host.resultHandler != null )
                this.host.resultHandler.onEvent( "getSharedInfo", param );
        }
        else if( "reqFileUpload".equals( method)  ) {
            try {
                // The first argument is JSON text parsed here; each selectFiles element must be an
                // object, and a non-object element fails the whole request with the exception
                // text.
                JSONObject json = new JSONObject( params.getString( 0 ) );
                String moduleName = CommonUtils.optString( json, "moduleName" );
                String folderId = CommonUtils.optString( json, "folderId" );
                JSONArray array = CommonUtils.optJsonArray( json, "selectFiles" );
                int length = array.length();
                ArrayList<ShareFileItem> selectFiles = new ArrayList<>();
                // Items are added in the page's order.
                for(int i = 0; i<length; i++) {
                    JSONObject file = array.getJSONObject( i );
                    String name = CommonUtils.optString( file, "name" );
                    String ext = CommonUtils.optString( file, "ext" );
                    String size = CommonUtils.optString( file, "size" );
                    ShareFileItem item = new ShareFileItem( name, ext, size );
                    selectFiles.add( item );
                }

                HashMap<String,Object> param = new HashMap<>();
                param.put( "moduleName", moduleName );
                param.put( "folderId", folderId );
                param.put( "selectFiles", selectFiles );
                // Params and callback are replaced only after the whole list parses, so a failed
                // request leaves the previous values in place.
                this.params = param;
                this.callback = callback;
                if( this.host.resultHandler != null )
                    this.host.resultHandler.onEvent( "reqFileUpload", param );
            } catch( Exception e ) {
                FileLogger.writeLog( 31, e.toString() );
                callback.sendError( e.toString() );
            }
        }
        else if( "shareScreenError".equals( method)  ) {
            try {
                // Both arguments must be present; a failure is only logged, and in neither case
                // does the page get a reply.
                String errorCode = params.getString( 0 );
                String errorMsg = params.getString( 1 );
                HashMap<String,Object> param = new HashMap<>();
                param.put( "errorCode", errorCode );
                param.put( "errorMsg", errorMsg );
                if( this.host.resultHandler != null )
                    this.host.resultHandler.onEvent( "shareScreenError", param );
            } catch( Exception e ) {
                FileLogger.writeLog( 31, e.toString() );
            }
        }
        else {
            callback.sendError( "not found method" );
        }
    }
}
