package app.webview;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

/**
 * WebChromeClient that provides fullscreen support for Android.
 */
public class FullscreenChromeClient extends WebChromeClient {

    private static final FrameLayout.LayoutParams FULL_SCREEN_PARAMS =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private Activity activity = null;

    // Fullscreen video components.
    private FrameLayout videoContainer; // full screen custom view container
    private View customView; // HTML5 video frame
    private CustomViewCallback customViewCallback; // listener
    private int originalOrientation; // previous screen orientation value

    /**
     * Initializes a new instance of the FullscreenChromeClient class.
     *
     * @param activity The current Activity
     */
    public FullscreenChromeClient(Activity activity) {
        this.activity = activity;
    }


    private static class FullscreenContainer extends FrameLayout {
        public FullscreenContainer(Context context) {
            super(context);
            this.setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
        }

        /**
         * Touching the screen while in fullscreen mode should do nothing. We only want the user to be
         * able to press hardware buttons that will close fullscreen mode, etc.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    private void setFullscreen(boolean enabled) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        if (enabled) {
            winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (customView != null) {
                customView.setSystemUiVisibility(0);
            }
        }
        window.setAttributes(winParams);
    }

    /**
     * Notifies the class that the custom view has been closed.
     */
    @Override
    public void onHideCustomView() {
        // 1. Check if we don't have a custom view
        if (customView == null) {
            return;
        }

        // 2. Hide/release the fullscreen version
        setFullscreen(false);
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        decor.removeView(videoContainer);
        videoContainer = null;

        // 3. Release references
        customView = null;
        customViewCallback.onCustomViewHidden();

        // 4. Return to original orientation
        activity.setRequestedOrientation(originalOrientation);
    }

    /**
     * Notifies the class that the custom view has been opened.
     *
     * @param view     The view being displayed as fullscreen
     * @param callback The callback to notify when view has been closed
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // 1. Check if there is already a custom view
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        // 2. Save originalOrientation
        originalOrientation = activity.getRequestedOrientation();

        // 3. Add a fullscreen overlay to the decor and attach the custom view to it
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        videoContainer = new FullscreenContainer(activity);
        videoContainer.addView(view, FULL_SCREEN_PARAMS);
        decor.addView(videoContainer, FULL_SCREEN_PARAMS);

        // 4. Set reference
        customView = view;

        // 5. Switch the window to fullscreen
        setFullscreen(true);

        // 6. Set the listener
        customViewCallback = callback;

        super.onShowCustomView(view, callback);
    }

    /**
     * Notifies the class that the custom view has been opened.
     *
     * @param view             The view being displayed as fullscreen
     * @param requestedOrientation The desired screen orientation
     * @param callback         The callback to notify when view has been closed
     */
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }
}
