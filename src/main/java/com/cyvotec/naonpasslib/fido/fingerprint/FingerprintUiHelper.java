/*
 * Drives the on-screen icon and message text around a platform fingerprint scan and forwards the
 * outcome to a Callback. A builder supplies the Context and FingerprintManager. startListening
 * starts a scan with a fresh CancellationSignal, stopListening cancels it, and the platform then
 * calls back into the four authentication methods. Help messages and failed matches show a warning
 * that reverts to the hint after a timeout. Errors are turned into FidoError codes and handed on
 * after a delay, while success shows a success state before passing the result to the callback.
 * mSelfCancelled is shared between stopListening and onAuthenticationError so that a cancellation
 * this helper asked for produces no error report.
 */
package com.cyvotec.naonpasslib.fido.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvotec.naonpasslib.R;
import com.cyvotec.naonpasslib.fido.common.NAFidoLog;
import com.cyvotec.naonpasslib.fido.datastore.FidoError;

import app.webview2.ParamRunnable;

import app.login.DeferredAction;

/**
 * Small helper class to manage text/icon around fingerprint authentication UI.
 */
@SuppressWarnings("unused")
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * Time before a message shown by showError reverts to the hint.
     */
    static final long ERROR_TIMEOUT_MILLIS = 500;
    /**
     * Delay before the success result or a DeferredAction for an error is delivered, which leaves
     * the new state visible for that long.
     */
    static final long SUCCESS_DELAY_MILLIS = 500;

    /**
     * Count of failed fingerprint matches. It is incremented only in onAuthenticationFailed and is
     * never reset in this class, and from five on, errors take the ParamRunnable path.
     */
    private int mAttempts = 0;

    private final FingerprintManager mFingerprintManager;
    private final Context mContext;
    private final Callback mCallback;
    private final ImageView mIcon;
    private final TextView mErrorTextView;
    /**
     * Signal for the scan in progress. It is null before the first startListening and after
     * stopListening, which is how stopListening knows there is nothing to cancel.
     */
    private CancellationSignal mCancellationSignal;
    /**
     * Raised just before this helper cancels its own scan, so the error the platform then reports
     * is ignored; cleared on each new start.
     */
    boolean mSelfCancelled;

    /**
     * Lets outside code push an error through this helper's callback as if it came from the scan.
     */
    public static void notifyCallbackError(FingerprintUiHelper fpHelper, int code, String msg) {
        fpHelper.reportError(code, msg);
    }

    public static void notifyCallbackErrorWithoutCode(FingerprintUiHelper fpHelper, String msg) {
        fpHelper.reportErrorWithoutCode(msg);
    }

    /**
     * Callback interface to report authentication response to the caller
     */
    public interface Callback {
        void onAuthenticated(FingerprintManager.AuthenticationResult result);
        void onError(int code, CharSequence errString);
    }

    private void reportError(int code, String msg) {
        mCallback.onError(code, msg);
    }

    /**
     * Reports an error to the callback with code 0.
     * @param msg - message.
     */
    private void reportErrorWithoutCode(String msg) {
        mCallback.onError(0, msg);
    }

    private void showError(CharSequence error) {
        // Resources are looked up by name in the package held in FingerprintAuth.packageName
        // rather than through R, so they come from whichever package that field names.
        int resourceId = mContext.getResources().getIdentifier("ic_fingerprint_error", "drawable", FingerprintAuth.packageName);
        mIcon.setImageResource(resourceId);
        mErrorTextView.setText(error);

        resourceId = mContext.getResources().getIdentifier("warning_color", "color", FingerprintAuth.packageName);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(resourceId, null));
        // Removing the pending reset first restarts the timer: an error at 0 ms and another at 300
        // ms revert the text at 800 ms, not 500 ms, so an earlier reset never cuts a later message
        // short.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    /**
     * Restores the idle state: hint colour, hint text, and the same default icon that
     * startListening sets.
     */
    Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            int resourceId = mContext.getResources().getIdentifier("hint_color", "color", FingerprintAuth.packageName);
            mErrorTextView.setTextColor(
                    mErrorTextView.getResources().getColor(resourceId, null));

            resourceId = mContext.getResources().getIdentifier("fingerprint_hint", "string", FingerprintAuth.packageName);
            mErrorTextView.setText(
                    mErrorTextView.getResources().getString(resourceId));

            resourceId = mContext.getResources().getIdentifier("ic_fp_40px", "drawable", FingerprintAuth.packageName);
            mIcon.setImageResource(resourceId);
        }
    };

    /**
     * Holds the Context and FingerprintManager once, so several helpers can be built for different
     * views and callbacks. The helper constructor is private, so outside the class this builder is
     * the way to create one.
     */
    public static class FingerprintUiHelperBuilder {
        private final FingerprintManager mFingerPrintManager;
        private final Context mContext;

        public FingerprintUiHelperBuilder(Context context, FingerprintManager fingerPrintManager) {
            mFingerPrintManager = fingerPrintManager;
            mContext = context;
        }

        public FingerprintUiHelper build(ImageView icon, TextView errorTextView, Callback callback) {
            return new FingerprintUiHelper(mContext, mFingerPrintManager,
                    icon, errorTextView, callback);
        }
    }

    /**
     * Constructor for {@link FingerprintUiHelper}. This method is expected to be called from
     * only the {@link FingerprintUiHelperBuilder} class.
     */
    private FingerprintUiHelper(Context context,
            FingerprintManager fingerprintManager,
            ImageView icon, TextView errorTextView, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;

        mContext = context;
    }

    /**
     * Both checks must pass. With no sensor or no enrolled finger, startListening returns without
     * starting a scan, and no callback will arrive.
     */
    public boolean isFingerprintAuthAvailable() {
        return mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        // A new signal is made on each start because stopListening discards the cancelled one. The
        // flag is cleared before authenticate so that errors from this scan are reported.
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        mFingerprintManager
                .authenticate(cryptoObject, mCancellationSignal, 0 /* flags */, this, null);
        int resourceId = mContext.getResources().getIdentifier("ic_fp_40px", "drawable", FingerprintAuth.packageName);
        mIcon.setImageResource(resourceId);
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            // The flag is raised before cancel so that the cancellation error the platform
            // delivers reaches onAuthenticationError already marked as self-caused.
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        CharSequence message;
        // Help codes 1, 5 and 1003 get this library's own strings; any other code shows the
        // platform's text unchanged.
        switch (helpMsgId) {
            case 1:
                message = mContext.getString(R.string.fingerprint_help_message1);
                break;
            case 5:
                message = mContext.getString(R.string.fingerprint_help_message5);
                break;
            case 1003:
                message = mContext.getString(R.string.fingerprint_help_message1003);
                break;
            default:
                message = helpString;
        }
        showError(message);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        NAFidoLog.INSTANCE.log("onAuthenticationError");
        NAFidoLog.INSTANCE.log(">>> "+ errMsgId + ", errString = "+ errString);
        // Errors that follow stopListening are dropped here, so only cancellations this helper did
        // not request reach the callback.
        if (!mSelfCancelled) {
            int error;
            String str;
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {// == 5
                str = mContext.getResources().getString(R.string.fingerprint_err_cancelled);
                // Each FidoError code text is parsed into an int, and a non-numeric text would
                // throw NumberFormatException from this callback.
                error = Integer.parseInt(FidoError.FP_CANCELED.getCodeText());

            } else if(errMsgId == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {// == 10
                str = mContext.getResources().getString(R.string.fido_err_user_cancelled);
                error = Integer.parseInt(FidoError.USER_CANCEL.getCodeText());
            }
            else if(errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {// == 7
                str = mContext.getResources().getString(R.string.fido_err_fp_auth_count);
                error = Integer.parseInt(FidoError.FP_LOCKOUT.getCodeText());
            }
            else if(errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {// == 9
                str = mContext.getResources().getString(R.string.fido_error_lockout_permanent);
                error = Integer.parseInt(FidoError.FP_LOCKOUT_PERMANENT.getCodeText());
            }
            else {
                str = errString.toString();
                // Any error id not matched above keeps the platform message but is reported under
                // the catch-all FidoError.OX9999 code.
                error = Integer.parseInt(FidoError.OX9999.getCodeText());
            }

            showError(str);
            final int _error = error;
            final String _str = str;
            // After five or more failed matches, or when FPManager.checkDevice returns false, a
            // ParamRunnable receives only the message. Otherwise a DeferredAction receives both
            // the code and the message. Either one runs after 500 ms while the error stays on
            // screen.
            if((mAttempts >= 5)  || (FPManager.checkDevice() == false))
                mIcon.postDelayed(new ParamRunnable(this, _str), 500);
            else
                mIcon.postDelayed(new DeferredAction(this,_error, _str), SUCCESS_DELAY_MILLIS);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // Only a non-matching finger counts; help messages and errors leave the count unchanged.
        mAttempts++;
        int fingerprintNotRecognisedMsgId = R.string.fingerprint_not_recognized;
        String msgStr = mIcon.getResources().getString(fingerprintNotRecognisedMsgId);

        showError(msgStr);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // The delayed runnable delivers the result captured here, so a later success on any
        // helper does not replace the value delivered.
        // Cancel a pending hint reset so it cannot overwrite the success icon and text.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        // The success icon, colour and text replace whatever warning showError left, since the
        // pending reset was removed just above.
        int resourceId = mContext.getResources().getIdentifier("ic_fingerprint_success", "drawable", FingerprintAuth.packageName);
        mIcon.setImageResource(resourceId);

        resourceId = mContext.getResources().getIdentifier("success_color", "color", FingerprintAuth.packageName);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(resourceId, null));

        resourceId = mContext.getResources().getIdentifier("fingerprint_success", "string", FingerprintAuth.packageName);
        mErrorTextView.setText(
                mErrorTextView.getResources().getString(resourceId));

        mIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallback.onAuthenticated(result);
            }
        }, SUCCESS_DELAY_MILLIS);
    }

}
