package app.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import app.menu.ThemedAlertBuilder;
import app.util.CommonUtils;
import app.util3.FileLogger;

import com.honorscredit.groupware.R;
import com.cyvotec.gwoneui.datastore.ConstDefine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WebChromeClientImpl extends FullscreenChromeClient {

    private long maxDatabaseQuota = 1024 * 1024 * 100; // 100MB databse quota.
    private String logTag = "NaLog";

    Context context;
    WebViewSession webHost;
    NAWebKitFragment controller;

    DialogHelper dialogs;
    public static final int DEFAULT_FLAGS;

    private View customProgressView; // 커스텀 프로그레스바

    public WebChromeClientImpl(Activity context, WebViewSession webHost,
                               NAWebKitFragment controller) {
        super(context);

        this.context = context;
        this.webHost = webHost;
        this.controller = controller;
        dialogs = new DialogHelper(context);
    }

    /**
     * 프로그레스 바를 만들어서 넣어준다.
     */
    @Override
    public View getVideoLoadingProgressView() {

        if (customProgressView == null) {

            // Mainlayout을 만들어준다.
            LinearLayout mainLayout = new LinearLayout(context);

            // 레이아웃 파라미터 생성후 비율설정(가운데).
            mainLayout.setOrientation(LinearLayout.VERTICAL);// 세로로 보이게 함.
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mainLayout.setLayoutParams(containerParams);

            // ProgressBar를 만들어준다.
            ProgressBar progressBar = new ProgressBar(context);

            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            progressParams.gravity = Gravity.CENTER;

            progressBar.setLayoutParams(progressParams);

            mainLayout.addView(progressBar);

            customProgressView = mainLayout;
        }

        return customProgressView;
    }

    @Override
    public void onCloseWindow(WebView window) {
        controller.notifyDelegate(null);
        super.onCloseWindow(window);

        FileLogger.writeLog(31, "onCloseWindow() ");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        FileLogger.writeLog(31, String.format("%s: Line %d : %s",
                consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message()));
        return super.onConsoleMessage(consoleMessage);
    }

    /**
     * Handle creation of a new window by passing the URL it loads to the controller.
     *
     * @param view          The WebView that initiated the callback.
     * @param isDialog      Whether the new window should be created as a dialog
     * @param isUserGesture Whether the new window was created by a user gesture (e.g. click)
     * @param resultMsg     The message to send when once a new WebView has been created.
     *                      resultMsg.obj is a WebView.WebViewTransport object. This should be used to transport
     *                      the new WebView, by calling WebView.WebViewTransport.setWebView(WebView).
     * @return This should return true if the host application wants to open a new window, false if
     * not.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                  Message resultMsg) {
        FileLogger.writeLog(31, "onCreateWindow() ");

        final Activity hostActivity = (Activity) this.context;

        // 각 URL 새창에서 보여줄 WebView 지정
        final WebView newWin = new WebView(hostActivity);
        final WebViewClient wvclient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                FileLogger.writeLog(31, "open url = " + url);

                hostActivity.runOnUiThread(new DeferredTask(WebChromeClientImpl.this, url, newWin));

                return true;
            }

        };
        newWin.setWebViewClient(wvclient);

        // 새창 띄우기
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWin);
        resultMsg.sendToTarget();

        return true;
    }

    /**
     * Notify the host application that the current storage quota for the current database is
     * exceeded.
     */
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                        long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        Log.d(logTag, (String.format(
                "onExceededDatabaseQuota estimatedSize: %d  currentQuota: %d  totalUsedQuota: %d",
                estimatedSize, currentQuota, totalUsedQuota)));
        quotaUpdater.updateQuota(maxDatabaseQuota);
    }

    /**
     * Instructs the client to show a prompt ot ask the user to set the Geolocation permission state
     * for the specified origin.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {
        FileLogger.writeLog(31,
                "UIMainWebView WebChromeClient onGeolocationPermissionsShowPrompt()");
        super.onGeolocationPermissionsShowPrompt(origin, callback);
        // 위치정보 사용권한 얻기위한 설정
        AlertDialog.Builder dialog = new ThemedAlertBuilder(this.webHost.activity);
        dialog.setCancelable(false)
                .setTitle(R.string.location_permission_title)
                .setMessage(R.string.location_permission_description)
                .setPositiveButton(R.string.Yes,
                        new GeolocationClickListener(callback, origin, 0))
                .setNegativeButton(R.string.No,
                        new GeolocationClickListener(callback, origin, 1)).show();
    }

    /**
     * Tell the client to display a javascript alert dialog. If the client returns true, WebView will
     * assume that the client will handle the dialog. If the client returns false, it will continue
     * execution.
     *
     * @param view    The WebView that initiated the callback.
     * @param url     The url of the page requesting the dialog.
     * @param message Message to be displayed in the window.
     * @param result  A JsResult to confirm that the user hit enter.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        final Activity activity = (Activity) this.context;
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new JsDialogRunnable(WebChromeClientImpl.this, message, result, 0));
        }
        return true;
    }

    /**
     * Tell the client to display a confirm dialog to the user. If the client returns true, WebView
     * will assume that the client will handle the confirm dialog and call the appropriate JsResult
     * method. If the client returns false, a default value of false will be returned to javascript.
     * The default behavior is to return false.
     *
     * @param view    The WebView that initiated the callback.
     * @param url     The url of the page requesting the dialog.
     * @param message Message to be displayed in the window.
     * @param result  A JsResult used to send the user's response to javascript.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        final Activity activity = (Activity) this.context;
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new JsDialogRunnable(WebChromeClientImpl.this, message, result, 1));
        }
        return true;
    }

    /**
     * Tell the client to display a prompt dialog to the user. If the client returns true, WebView
     * will assume that the client will handle the prompt dialog and call the appropriate JsPromptResult
     * method. If the client returns false, a default value of false will be returned to to
     * javascript. The default behavior is to return false.
     *
     * @param view         The WebView that initiated the callback.
     * @param url          The url of the page requesting the dialog.
     * @param message      Message to be displayed in the window.
     * @param defaultValue The default value displayed in the prompt dialog.
     * @param result       A JsPromptResult used to send the user's reponse to javascript. WebView
     *                     default value is false.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                              JsPromptResult result) {
        final Activity activity = (Activity) this.context;
        if (!activity.isFinishing()) {
            activity
                    .runOnUiThread(new WebViewTask(WebChromeClientImpl.this, message, defaultValue, result));
        }

        return true;
    }

    /**
     * 요청된 리소스 권한을 사용자에게 확인한 후 허용한다.
     */
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        final String[] resources = request.getResources();
        AlertDialog.Builder dialog = new ThemedAlertBuilder(this.webHost.activity);
        dialog.setCancelable(false)
                .setMessage(request.getOrigin() + "\n" + TextUtils.join("\n", resources))
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        request.grant(resources);
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        request.deny();
                    }
                }).show();
    }

    /**
     * Tell the client to update the progress bar.
     *
     * @param view        The WebView that initiated the callback.
     * @param newProgress Current page loading progress, represented by an integer between 0 and
     *                    100.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (controller.getProgressBar() != null) {
            controller.getProgressBar().setProgress(newProgress);
        }
    }

    /**
     * 첨부파일 사용 시 호출되는 메소드
     */
    @Override
    public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        FileLogger.writeLog(31, "onShowFileChooser");

        Activity mainActivity = (Activity) this.context;
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        File file = new File(ConstDefine.getDownloadRoot());
        if (!file.exists()) {
            file.mkdir();
        }

        boolean isMultiple = false;
        if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            isMultiple = true;
        }
        String type = TextUtils.join("|", acceptTypes);
        if (TextUtils.isEmpty(type)) {
            type = "*/*";
        }

        if (webHost.filePathCallback != null) {
            webHost.filePathCallback.onReceiveValue(null);
            webHost.filePathCallback = null;
        }

        webHost.filePathCallback = filePathCallback;

        File imageFile = new File(ConstDefine.getDownloadRoot(),
                "IMG_" + CommonUtils.timestamp() + ".jpg");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            webHost.cameraImageUri = FileProvider.getUriForFile(context,
                    "com.honorscredit.groupware.provider", imageFile);
        } else {
            webHost.cameraImageUri = Uri.fromFile(imageFile);
        }

        // extra intents
        ArrayList<Intent> extraIntents = new ArrayList<>();
        PackageManager packageManager = mainActivity.getPackageManager();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> cameraList = packageManager.queryIntentActivities(cameraIntent, 0);
        for (ResolveInfo res : cameraList) {
            String packageName = res.activityInfo.packageName;

            Intent intent = new Intent(cameraIntent);
            intent.setComponent(
                    new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, webHost.cameraImageUri);
            extraIntents.add(intent);
        }

        if (type.contains("*/*") || type.contains("video")) {
            Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            List<ResolveInfo> videoList = packageManager.queryIntentActivities(videoIntent, 0);
            for (ResolveInfo res : videoList) {
                String packageName = res.activityInfo.packageName;

                Intent intent = new Intent(videoIntent);
                intent.setComponent(
                        new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                extraIntents.add(intent);
            }
        }

        if (type.contains("*/*") || type.contains("image") || type.contains("video")) {
            // 갤러리 선택용 타입: 전체 허용이면 이미지와 동영상 전체, 아니면 이미지/동영상 타입만
            String mediaType = "image/*|video/*";
            if (acceptTypes != null) {
                ArrayList<String> new_acceptTypes = new ArrayList<>();
                boolean isEnable = true;
                for (String acceptType : acceptTypes) {
                    if (acceptType.contains("*/*") || acceptType.equals("")) {
                        isEnable = false;
                        break;
                    }

                    if (acceptType.contains("image") || acceptType.contains("video")) {
                        new_acceptTypes.add(acceptType);
                    }
                }
                if (!isEnable) {
                    mediaType = "image/*|video/*";
                } else {
                    mediaType = TextUtils.join("|", new_acceptTypes);
                }
            }

            Intent mediaIntent = new Intent(Intent.ACTION_PICK);
            if (isMultiple) {
                mediaIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            if (mediaType.contains("|")) {
                mediaIntent.setType("*/*");
                mediaIntent.putExtra(Intent.EXTRA_MIME_TYPES, mediaType.split("\\|"));
            } else {
                mediaIntent.setType(mediaType);
            }
            extraIntents.add(mediaIntent);
        }

        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        if (isMultiple) {
            fileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        if (type.contains("|")) {
            fileIntent.setType("*/*");
            fileIntent.putExtra(Intent.EXTRA_MIME_TYPES, type.split("\\|"));
        } else {
            fileIntent.setType(type);
        }

        Intent chooserIntent = Intent.createChooser(fileIntent, null);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Parcelable[]{}));

        if (chooserIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
            mainActivity.startActivityForResult(chooserIntent, 2);
        }

        return true;
    }

    static {
        DEFAULT_FLAGS = 0;
    }
}
