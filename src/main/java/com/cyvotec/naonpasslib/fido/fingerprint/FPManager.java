/*
 * Reports whether the device can do fingerprint authentication and whether its model is in a fixed
 * list of ultrasonic-sensor models. checkFingerprintAvailable and checkDevice are static and need
 * no instance. getInstance lazily creates one shared object, checking the field before and after
 * taking a lock on the class.
 */
package com.cyvotec.naonpasslib.fido.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * FPManager
 * - 지문 인식 관련 상태 확인. checkFingerprintAvailable()
 * - 울트라 소닉 여부 체크 함수 checkDevice()
 */
public class FPManager {
    /**
     * Result codes of checkFingerprintAvailable, ordered from no usable hardware to at least one
     * enrolled fingerprint.
     */
    public static final int TYPE_NOT_SUPPORTED = 0;
    public static final int TYPE_NOT_ENROLL = 1;
    public static final int TYPE_ENROLL = 2;

    public static final int REQUEST_SETTING_FINGERPRINT = 3999;

    private static FPManager singleton;

    public static FPManager getInstance() {
        if (singleton == null) {
            synchronized (FPManager.class) {
                if (singleton == null) {
                    singleton = new FPManager();
                }
            }
        }
        return singleton;
    }

    /**
     * Below Android M, with no fingerprint service or with no sensor hardware, the result is
     * TYPE_NOT_SUPPORTED; otherwise enrollment decides between the other two codes.
     */
    public static int checkFingerprintAvailable(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (manager != null && manager.isHardwareDetected()) {
                return manager.hasEnrolledFingerprints() ? TYPE_ENROLL : TYPE_NOT_ENROLL;
            }
        }
        return TYPE_NOT_SUPPORTED;
    }

    /**
     * Each entry is compared with Build.MODEL by exact, case-sensitive equality, so a model string
     * with any other suffix does not match.
     */
    public static final String[] ultraSonicDevices = {"SM-G973N", "SM-G975N", "SM-G977N", "SM-N971N", "SM-N976N", "SM-T860N", "SM-T865N"};

    public static boolean checkDevice() {
        for (String spec : ultraSonicDevices) {
            if (Build.MODEL.equals(spec)) {
                return true;
            }
        }
        return false;
    }
}
