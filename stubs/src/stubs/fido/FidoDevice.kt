// Stand-in for the phone's FIDO-related features under Robolectric: the Android keystore
// (AndroidKeyStoreStandIn), an app signing certificate (the app's facet ID is derived from it),
// the phone-state and fingerprint permissions, and a fingerprint sensor with enrolled fingers
// (Robolectric's ShadowFingerprintManager, which a test drives to accept or reject a finger).
package stubs.fido

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.Signature
import android.hardware.fingerprint.FingerprintManager
import android.util.Base64
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import java.security.MessageDigest

object FidoDevice {
    /** DER of a self-signed test certificate ("CN=Groupware Test") standing for the APK signer. */
    private const val SIGNING_CERTIFICATE = "MIIB0zCCATygAwIBAgIJAP0H81KZYYm2MA0GCSqGSIb3DQEBCwUAMBkxFzAVBgNVBAMTDkdyb3Vwd2FyZSBUZXN0MCAXDTI2MTIxNjE2NDI0MFoYDzIxMjYxMTIyMTY0MjQwWjAZMRcwFQYDVQQDEw5Hcm91cHdhcmUgVGVzdDCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAj8f/VrH08bo6or57LCryyADIglMIOqgtPWblQ3lMrgutDVsMrpOYnbA5pGmnt2qbIYGoSQeJYFiIRd8HQbgDNJI9J4ac5NeqelkQDFvsN67zExolyq5PB/9fBsVdeP2/gTO+B58KkEkB8Cgi957C2KDGZ402vh0RAN4Wntez1U0CAwEAAaMhMB8wHQYDVR0OBBYEFN8j/L68ZAMFG8HDRWqoKdbpMqw7MA0GCSqGSIb3DQEBCwUAA4GBAANM/ppAN2f5cIrUSiBdkFRSjnSQDhmtefBpJZU03bj/R0FbKQgaZgw5xrI8g4LBUpAE+CF5BP6vs71nQeXLSLSpYW7kDUdYpKSNSPlppmUPqHeI8yKlScLVG/CU5vBCzTVmsWEboV+uu8Zm8b9oIEKr46BomsZ1cM+yvhA3W2/B"

    private val certificate: ByteArray get() = Base64.decode(SIGNING_CERTIFICATE, Base64.DEFAULT)

    /** The facet ID the app computes from its signing certificate. */
    val facetId: String
        get() = "android:apk-key-hash:" +
            Base64.encodeToString(MessageDigest.getInstance("SHA1").digest(certificate), Base64.NO_PADDING or Base64.NO_WRAP)

    fun install(context: Context, enrolledFingerprints: Int = 1) {
        AndroidKeyStoreStandIn.install()
        val app = context.applicationContext as Application
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.USE_FINGERPRINT, Manifest.permission.USE_BIOMETRIC)
        val packageManager = shadowOf(app.packageManager)
        val info = packageManager.getInternalMutablePackageInfo(app.packageName)
        info.signatures = arrayOf(Signature(certificate))
        packageManager.setPackagesForUid(info.applicationInfo!!.uid, app.packageName)
        fingerprint(app).setIsHardwareDetected(true)
        fingerprint(app).setDefaultFingerprints(enrolledFingerprints)
    }

    fun fingerprint(context: Context): ShadowFingerprintManager =
        Shadow.extract(context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager)
}
