/*
 * Serves three page plug-ins, picked by the mode fixed at construction. Mode 0 opens the contacts
 * backup activity to import or export. Mode 1 passes portal link and setting page requests to the
 * host's result handler. Mode 2 reports the location permission and GPS state. An unknown method
 * in any mode gets "not found method". Portal link clicks keep their params and callback in the
 * inherited PendingCallback fields and leave the answer for later, while the other requests answer
 * at once or through the plugin manager.
 */
package app.plugin;

import android.app.Activity;
import android.content.Intent;

import com.cyvotec.framework.contacts.NAContactsBackupActivity;
import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.datastore.NAProperties;
import com.honorscredit.groupware.R;

import app.util.CommonUtils;
import app.util3.DeviceSettings;
import app.util3.FileLogger;
import app.util3.PermissionChecker;
import app.util3.SessionCookies;
import app.webview.CallbackContext;
import app.webview.PendingCallback;
import app.webview.WebViewSession;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page's "Contacts" (mode 0), "GwLink" (mode 1) and "Location" (mode 2) plug-ins.
 */
public class ModulePlugin extends PendingCallback {

    private final int mode;

    public ModulePlugin(WebViewSession host, int mode ) {
        super( host );
        this.mode = mode;
    }

    @Override
    public void execute(String action, String method, JSONArray params, CallbackContext callback) {
        // Any mode other than 0 or 1 falls to the location branch.
        switch( mode ) {
            case 0:
                // 주소록 가져오기 / 내보내기
                if( "importContacts".equals( method)) {
                    // params[0] is an optional contacts version and params[1] a numeric code; both
                    // are read in startContacts.
                    startContacts( "REQ_CONTACTS_IMPORT", params, callback );
                }
                else if( "exportContacts".equals( method)) {
                    startContacts( "REQ_CONTACTS_EXPORT", params, callback );
                }
                else {
                    callback.sendError( "not found method" );
                }
                break;

            case 1:
                if( "excutePortalLinkClick".equals( method)) {
                    portalLinkClick( params, callback );
                }
                else if( "excuteSettingPage".equals( method)) {
                    try {
                        HashMap<String,Object> param = new HashMap<>();
                        // getString throws when params has no element 0; the catch below then logs
                        // it and sends an error.
                        param.put( "targetName", params.getString( 0 ) );
                        if( this.host.resultHandler != null ) {
                            this.host.resultHandler.onEvent( method, param );
                        }
                        // Success is sent whether or not a result handler exists.
                        callback.sendSuccess();
                    } catch( Exception e ) {
                        FileLogger.writeLog( 31, e.toString() );
                        callback.sendError();
                    }
                }
                else {
                    callback.sendError( "not found method" );
                }
                break;

            default:
                // 위치 권한 및 GPS 상태 확인
                if( "checkLocation".equals( method)) {
                    checkLocation( callback );
                }
                else {
                    callback.sendError( "not found method" );
                }
                break;
        }
    }

    private void startContacts(String requestMode, JSONArray params, CallbackContext callback ) {
        FileLogger.writeLog( 31, "NAPluginContacts " + requestMode );
        Activity activity = this.host.activity;
        String mobileDomain = ConstDefine.getMobileDomain();
        Intent intent = new Intent( activity, NAContactsBackupActivity.class );
        intent.putExtra( "CONTACTS_REQUEST_MODE", requestMode );
        intent.putExtra( "mobileDomain", mobileDomain );
        intent.putExtra( "empId", NAProperties.getEmpId() );
        intent.putExtra( "cookie", SessionCookies.getCookies( mobileDomain ) );
        // An empty or missing version omits the extra, and a missing code is sent as 0.
        String contactsVer = params.optString( 0, "" );
        if( !contactsVer.isEmpty() ) {
            intent.putExtra( "contactsVer", contactsVer );
        }
        intent.putExtra( "contactsCode", params.optInt( 1, 0 ) );
        activity.startActivity( intent );
        // Success means only that the activity was started, not that the import or export
        // finished.
        callback.sendSuccess();
    }

    private void portalLinkClick(JSONArray jsonArray, CallbackContext callback ) {
        FileLogger.writeLog( 31, "NAPluginGwLink excutePortalLinkClick()" );
        try {
            // params[0] must be a string holding a JSON object; a parse failure goes to the catch
            // and sends an error.
            JSONObject json = new JSONObject( jsonArray.getString( 0 ));
            JSONArray headers = CommonUtils.optJsonArray( json, "headers" );
            HashMap<String,String> headerMap = new HashMap<>();
            // The keys of every header object are merged into one map, so a repeated key keeps its
            // last value, e.g. [{"A":"1"},{"A":"2"}] gives A=2.
            for( int i = 0; i < headers.length(); i++ ) {
                JSONObject header = headers.getJSONObject( i );
                for( Iterator<String> iter = header.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    headerMap.put( key, header.getString( key ));
                }
            }
            HashMap<String,Object> param = new HashMap<>();
            param.put( "url", CommonUtils.optString( json, "url" ) );
            param.put( "target", CommonUtils.optString( json, "target" ) );
            param.put( "type", CommonUtils.optString( json, "type" ) );
            param.put( "data", CommonUtils.optString( json, "data" ) );
            param.put( "headers", headerMap );
            // The whole parsed object is also passed on as a string.
            param.put( "params", json.toString() );
            // The page gets its answer when the browser leaves the opened page (executeCallback).
            this.params = param;
            // No success is sent here; the stored callback stays pending.
            this.callback = callback;
            // Without a result handler the callback stays stored and nothing is sent at this
            // point.
            if( this.host.resultHandler != null ) {
                this.host.resultHandler.onEvent( "excutePortalLinkClick", param );
            }
        } catch( Exception e ) {
            FileLogger.writeLog( 31, e.toString() );
            callback.sendError();
        }
    }

    private void checkLocation( CallbackContext callback ) {
        Activity activity = this.host.activity;
        // Without the permission the answer comes from the activity's result for request 9100.
        this.host.pluginManager.setCallbackContext( callback );
        if( !PermissionChecker.INSTANCE.checkLocationPermission( activity ) ) {
            return;
        }
        // The permission is already granted, so the callback is cleared from the manager before
        // being answered directly below.
        this.host.pluginManager.setCallbackContext( null );
        try {
            JSONObject result = new JSONObject();
            // Only a status of 1 counts as success; any other value gives result "1" with the
            // localized location error text.
            if( DeviceSettings.INSTANCE.getGpsStatus( activity ) == 1 ) {
                result.put( "result", "0" );
                result.put( "resultMsg", "success" );
                callback.sendSuccess( result.toString() );
            } else {
                result.put( "result", "1" );
                result.put( "resultMsg", activity.getString( R.string.gw_location_error_location ) );
                callback.sendError( result.toString() );
            }
        } catch( Exception e ) {
            // A failure while building the result JSON sends an empty error string.
            callback.sendError( "" );
        }
    }
}
