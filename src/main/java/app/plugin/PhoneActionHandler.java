/*
 * Handles the page's "startApp" request. An installed package is started through its launch
 * intent. Otherwise, when an APK address is given, it stores the address and callback on the
 * handler and asks whether to install. onDialogButtonClick, given the handler and the pressed
 * button, dismisses the dialog, sends "install" to the result handler on Yes, answers the stored
 * callback, and clears the handler.
 */
package app.plugin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.honorscredit.groupware.R;

import app.menu.ThemedAlertBuilder;
import app.util3.DialogActionListener;
import app.util3.FileLogger;
import app.webview.CallbackContext;
import app.webview.PendingCallback;
import app.webview.WebViewSession;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * The page's "StartApp" plug-in: starts an installed app, or offers to install it from the
 * given APK address.
 */
public class PhoneActionHandler extends PendingCallback {

    public PhoneActionHandler(WebViewSession host ) {
        super( host );
    }

    @Override
    public void execute(String action, String method, JSONArray params, CallbackContext callback) {
        if( "startApp".equals( method)) {
            String packageName = params.optString( 0, "" );
            String url = params.optString( 1, "" );
            Activity activity = this.host.activity;
            FileLogger.writeLog( 31, "startApp packageName = " + packageName + ", url = " + url );

            // An empty package name skips the lookup; getLaunchIntentForPackage returns null when
            // the package has no launchable activity.
            Intent launch = packageName.isEmpty() ? null : activity.getPackageManager().getLaunchIntentForPackage( packageName );
            if( launch != null ) {
                activity.startActivity( launch );
                callback.sendSuccess();
            }
            else if( url.isEmpty() ) {
                // With no app and no address there is nothing to install, so the request fails at
                // once.
                callback.sendError( "not installed" );
            }
            else {
                // 설치 여부 확인 후 다운로드
                HashMap<String,Object> param = new HashMap<>();
                param.put( "url", url );
                // Kept on the handler because the answer comes only after the user presses a
                // button.
                this.params = param;
                this.callback = callback;
                DialogActionListener listener = new DialogActionListener( this );
                // Not cancelable, so back or an outside touch cannot dismiss the dialog without a
                // Yes or No.
                new ThemedAlertBuilder( activity )
                        .setTitle( R.string.Information )
                        .setMessage( R.string.app_install_confirm )
                        .setPositiveButton( R.string.Yes, listener )
                        .setNegativeButton( R.string.No, listener )
                        .setCancelable( false )
                        .show();
            }
        }
        else {
            callback.sendError( "not found method" );
        }
    }

    public static void onDialogButtonClick(PhoneActionHandler handler, DialogInterface dialog, int which) {
        dialog.dismiss();
        CallbackContext callback = handler.callback;
        // Any button other than the positive one counts as "cancel".
        if( which == DialogInterface.BUTTON_POSITIVE ) {
            if( handler.host.resultHandler != null ) {
                handler.host.resultHandler.onEvent( "install", handler.params );
            }
            // Success is sent after the install event and even when no result handler exists.
            if( callback != null ) callback.sendSuccess();
        }
        else if( callback != null ) {
            callback.sendError( "cancel" );
        }
        // Runs on both branches, after the stored callback has been answered.
        handler.clear();
    }
}
