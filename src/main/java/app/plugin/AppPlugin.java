/*
 * Dispatches web-page calls by method name to native actions for the main web view session. Most
 * branches either act on host.activity directly or turn the JSON arguments into a HashMap and
 * forward it, with the method name, to host.resultHandler; that step is skipped when the handler
 * is null. Only setFullScreen, passwordNextChange and setEnableToolbarButtons answer the page
 * through the callback. finish, logout, mobileJWTError, gwHomeReload and reqChangeDepartment send
 * nothing back, and unknown names get a "not found method" error.
 */
package app.plugin;

import com.cyvotec.gwoneui.datastore.NAProperties;

import app.login.MainViewManager;
import app.util.CommonUtils;
import app.util3.FileLogger;
import app.webview.CallbackContext;
import app.webview.PendingCallback;
import app.webview.WebViewSession;
import app.webview2.ParamRunnable;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppPlugin extends PendingCallback {

    public AppPlugin(WebViewSession host ) {
        super( host );
    }

    @Override
    public void execute(String action, String method, JSONArray params, CallbackContext callback) {
        //로그인 상태를 해제하고 화면을 종료함
        if( "finish".equals( method)) {
            NAProperties.setLogin(false);
            this.host.activity.finish();
        }
        //로그아웃 처리
        else if( "logout".equals( method)) {
            MainViewManager.showLogoutDialog();
        }
        else if( "mobileJWTError".equals( method)) {
            try {
                // 첫 번째 인자는 존재 여부만 확인함
                params.getString( 0 );
                String message = params.getString( 1 );
                // ParamRunnable is posted to the UI thread with the activity and the second
                // argument; if either argument is missing, getString throws first, the error is
                // only printed and nothing is shown.
                this.host.activity.runOnUiThread( new ParamRunnable( host.activity, message ) );
            } catch( Exception e) {
                e.printStackTrace();
            }
        }
        else if( "gwHomeReload".equals( method)) {
            // gwHomeReload carries no data: the handler gets a null map and the page gets no
            // reply.
            if( this.host.resultHandler != null ) {
                this.host.resultHandler.onEvent( method, null );
            }
        }
        else if( "reqChangeDepartment".equals( method)) { //reqChangeDepartment
            try {
                // Here the first argument is JSON text that must be parsed again; deptId is the
                // only entry forwarded, and a parse failure is only logged with no reply to the
                // page.
                JSONObject json = new JSONObject( params.getString(0) );
                String deptId = CommonUtils.optString( json, "deptId" );
                HashMap<String,Object> param = new HashMap<>();
                param.put( "deptId", deptId );
                if (this.host.resultHandler != null)
                    this.host.resultHandler.onEvent( method, param );
            } catch( Exception e ) {
                FileLogger.writeLog( 31, e.toString() );
            }
        }
        else if( "setFullScreen".equals( method)) { //FullScreen 설정
            try {
                boolean isFullScreen = params.getBoolean( 0 );
                HashMap<String,Object> param = new HashMap<>();
                param.put( "isFullScreen", isFullScreen );
                // Unlike the other branches in this method, the map is also kept in the inherited
                // params field.
                this.params = param;
                if (this.host.resultHandler != null)
                    this.host.resultHandler.onEvent( method, param );
                callback.sendSuccess();
            } catch( Exception e ) {
                FileLogger.writeLog( 31, e.toString() );
                callback.sendError();
            }
        }
        // 비밀번호 변경 결과 전달 함.
        else if( "passwordNextChange".equals( method)) {
            if (this.host.resultHandler != null)
                this.host.resultHandler.onEvent( method, null );
            // Success is sent whether or not a handler exists, so the page cannot tell whether the
            // result was delivered.
            callback.sendSuccess();
        }
        // 툴바 버튼 활성화 설정 함.
        else if( "setEnableToolbarButtons".equals( method)) {
            try {
                // Unlike reqChangeDepartment, the argument is read directly as a JSON object; each
                // of the seven flags is read through CommonUtils.optBoolean and stored under the
                // same key, and any exception answers the page with sendError.
                JSONObject json = params.getJSONObject( 0 );
                boolean home = CommonUtils.optBoolean( json, "home" );
                boolean prev = CommonUtils.optBoolean( json, "prev" );
                boolean next = CommonUtils.optBoolean( json, "next" );
                boolean refresh = CommonUtils.optBoolean( json, "refresh" );
                boolean search = CommonUtils.optBoolean( json, "search" );
                boolean multi = CommonUtils.optBoolean( json, "multi" );
                boolean menu = CommonUtils.optBoolean( json, "menu" );
                HashMap<String,Object> param = new HashMap<>();
                param.put("home", home );
                param.put("prev", prev );
                param.put("next", next );
                param.put("refresh", refresh );
                param.put("search", search );
                param.put("multi", multi );
                param.put("menu", menu );
                if (this.host.resultHandler != null)
                    this.host.resultHandler.onEvent( method, param );
                callback.sendSuccess();
            } catch( Exception e ) {
                FileLogger.writeLog( 31, e.toString() );
                callback.sendError();
            }
        }
        else {
            // Reached for any name not matched above, including names that differ only in case.
            callback.sendError( "not found method" );
        }
    }
}
