/*
 * Collects device and app identity values for the FIDO library. getDeviceId reads a stored UUID
 * from the "device" preference group. Only when that value is missing or empty does it build a new
 * UUID from ANDROID_ID, the telephony device id and the SIM serial, and store it so later calls
 * reuse it. getFacetID finds this app's uid through getUid, takes the first package for that uid
 * and that package's first signing certificate, and turns the certificate's SHA-1 hash into an
 * Android facet ID string. The remaining methods return the platform name, OS release and model
 * straight from a constant and Build.
 */
package com.cyvotec.naonpasslib.fido.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.cyvotec.naonpasslib.fido.datastore.NAAppPassLibProperty;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;

import androidx.core.content.ContextCompat;

/**
 * 디바이스 고유 정보를 수집하는 util
 */
public class DeviceUtil {

    /**
     * Holds the last id read or created; each getDeviceId call first overwrites it from
     * preferences, so it never skips the preference lookup.
     */
    private static String userFIDODeviceId = "";

    /**
     * 저장된 device uuid 를 가져오고, 없으면 단말 정보로 새로 생성하여 저장
     *
     * @param context : context
     *
     * @return String : device id
     */
    public static String getDeviceId(Context context) {
        NAFidoLog.INSTANCE.log(">>> - getDeviceId - ");
        // 저장된 device uuid 값 가져오기
        userFIDODeviceId = NAAppPassLibProperty.getStringPreference(context, "device", "uuid");

        NAFidoLog.INSTANCE.log(">>> getStringPreference userFIDODeviceId = " + userFIDODeviceId);

        // A stored value is returned as is; a new id is made only when the preference is null or
        // empty.
        if(userFIDODeviceId == null || userFIDODeviceId.equals("")) {

            NAFidoLog.INSTANCE.log(">>> userFIDODeviceId == null 신규 생성");

            String androidId = "";
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Without READ_PHONE_STATE no id is created or stored and the method returns null, so
            // callers must handle a null id.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }

            // Appending to an empty string turns a null ANDROID_ID into the text "null", so the
            // later hashCode call cannot fail on it.
            androidId += Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            String telephonyDeviceId = "";

            // Each telephony read is wrapped on its own, so a thrown exception leaves only that
            // part empty while the other parts still count; a null result becomes the text "null".
            try {
                telephonyDeviceId += tm.getDeviceId();
            } catch (Exception e) {
                NAFidoLog.INSTANCE.log(">>> " + e.toString());
            }

            String simSerial = "";

            try {
                simSerial += tm.getSimSerialNumber();
            } catch (Exception e) {
                NAFidoLog.INSTANCE.log(">>> " + e.toString());
            }

            // The high 64 bits come from the ANDROID_ID hash, and the low 64 bits from the
            // telephony id hash shifted left by 32 and OR-ed with the SIM serial hash. The same
            // three inputs therefore always give the same UUID.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) telephonyDeviceId.hashCode() << 32) | simSerial.hashCode());

            userFIDODeviceId = deviceUuid.toString();

            // Persisting the id keeps it fixed on later calls even if the device inputs change, as
            // long as the preference holds a value.
            NAAppPassLibProperty.setStringPreference(context, "device", "uuid", userFIDODeviceId);
        }

        NAFidoLog.INSTANCE.log(">>> - userFIDODeviceId = " + userFIDODeviceId);

        return userFIDODeviceId;
    }


    //플랫폼 이름 가져오기
    public static String getPlatform() {
        return "Android";
    }

    //android 버전 가져오기
    public static String getReleaseVersion() {
        return Build.VERSION.RELEASE;
    }


    //사용된 단말 정보 가져오기
    public static String getDeviceModel() {
        return Build.MODEL;
    }


    /**
     * Android용 facetID를 그만의 규격에 맞게 가져오는 함수
     * 앱 서명 인증서의 SHA1 해시를 Base64로 인코딩하여 "android:apk-key-hash:" 뒤에 붙인다.
     * @return facetID, 실패 시 null
     */
    public static String getFacetID(Context context) {
        PackageInfo info = null;
        Signature sign = null;
        String facetID = null;
        // This is 0 when this package is not found among installed apps; the package lookup for
        // that uid then decides whether a facet ID can be made.
        int packageUid = getUid(context);
        String[] packageName = null;
        packageName = context.getPackageManager().getPackagesForUid(packageUid);
        // A null package list for the uid ends the method with null before any signature work.
        if (packageName == null)
            return null;

        try {
            // Only the first package listed for the uid and its first signature are used; with a
            // shared uid, the package is whichever one the system lists first.
            info = context.getPackageManager().getPackageInfo(packageName[0], PackageManager.GET_SIGNATURES);
            sign = info.signatures[0];
            byte[] fidoValue = sign.toByteArray();

            //추가되는 상수 변수들
            String sha = "SHA1";
            String certificate = "X509";

            InputStream input = new ByteArrayInputStream(fidoValue);
            CertificateFactory cf = CertificateFactory.getInstance(certificate);
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);
            MessageDigest md = MessageDigest.getInstance(sha);
            // The certificate is parsed and re-encoded, so the SHA-1 digest covers its encoded
            // form and is 20 bytes long.
            byte[] enCodeSHA = md.digest(c.getEncoded());
            // Base64 with no padding and no line breaks turns the 20-byte digest into 27
            // characters, instead of 28 ending in '='.
            String certHash = Base64.encodeToString(enCodeSHA, Base64.NO_PADDING | Base64.NO_WRAP);
            facetID = "android:apk-key-hash:" + certHash;

        } catch (PackageManager.NameNotFoundException | CertificateException | NoSuchAlgorithmException e) {
            // Any of the caught failures is only logged, so facetID stays null and null is
            // returned.
            NAFidoLog.INSTANCE.log(">>> e = " + e.toString());
        }
        return facetID;
    }

    /**
     * Scans the installed applications for this app's package name and returns the uid of the
     * first match, or 0 if none matches.
     */
    private static int getUid(Context context) {
        int packageUid = 0;
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        String packageName = context.getPackageName();

        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName)) {
                packageUid = packageInfo.uid;
                break;
            }
        }
        NAFidoLog.INSTANCE.log(">>> UID : " + packageUid);

        return packageUid;
    }

}
