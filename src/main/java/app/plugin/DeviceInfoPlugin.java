/*
 * Supplies device details to the web page: getDeviceInfo returns the model, platform name, OS
 * release and a hashed device identifier as JSON text. computeDeviceUuid builds that identifier
 * from the serial number, the telephony device id and ANDROID_ID, concatenated in that order with
 * nulls turned into empty strings, then hashes it with SHA-256 and renders the result as uppercase
 * hex. Any failure in getDeviceInfo is logged and answered with sendError.
 */
package app.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.util3.FileLogger;
import app.webview.CallbackContext;
import app.webview.PendingCallback;
import app.webview.WebViewSession;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceInfoPlugin extends PendingCallback {

    public DeviceInfoPlugin(WebViewSession host ) {
        super( host );
    }

    static public String computeDeviceUuid(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );

        @SuppressLint("MissingPermission") final String tmDevice = tm.getDeviceId();
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        final String serialNumber;

        // From API 28 (P) the serial is read through Build.getSerial(); the Build.SERIAL field is
        // used only on older versions.
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ) {
            serialNumber = android.os.Build.getSerial();
        }
        else {
            serialNumber = Build.SERIAL;
        }

        Log.d( "ID", "Android ID: " + androidId );
        Log.d( "ID", "Device ID (IMEI) : " + tmDevice );
        Log.d( "ID", "serialID : " + serialNumber );

        // Nulls become empty strings so the format call below does not write the text "null" into
        // the input.
        String myAndroidId = (androidId == null) ? "" : androidId;
        String mySerialNumber = (serialNumber == null) ? "" : serialNumber;
        String myTmDevice = (tmDevice == null) ? "" : tmDevice;


        // Example: serial "AB", device id "" and ANDROID_ID "c1" give "ABc1".
        final String stringTemp = String.format("%s%s%s", mySerialNumber, myTmDevice, myAndroidId);

        byte[] hash = null;
        String hexString = "";
        try {
            final MessageDigest md = MessageDigest.getInstance( "SHA-256");
            // 앞의 3바이트만 해시에 사용함
            final byte[] idBytes = stringTemp.getBytes();
            // With "ABc1", only "ABc" reaches the digest.
            md.update( idBytes, 0, Math.min( 3, idBytes.length ) )  ;
            hash = md.digest();
            StringBuffer strBuff = new StringBuffer();
            for( int i = 0; i < hash.length; i++ ) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
                // each byte becomes exactly two digits: 0x0a gives "10a", then "0a". The 32-byte
                // digest yields 64 characters.
                strBuff.append(Integer.toString(( hash[i] & 0xff ) + 0x100, 16).substring(1));
            }
            hexString = strBuff.toString();
        } catch (NoSuchAlgorithmException e) {
            // If SHA-256 is unavailable, hexString stays empty and an empty string is returned.
            e.printStackTrace();
        }

        Log.d( "ID", "<< stringTemp ==> : " + stringTemp );
        Log.d( "ID", "<< hexDigest ==> : " + hexString );

        // Uppercasing changes only the hex letters a to f.
        return hexString.toUpperCase();
    }

    @Override
    public void execute(String action, String method, JSONArray params, CallbackContext callback) {
        if( "getDeviceInfo".equals( method)) {
            try {
                String deviceName = Build.MODEL;
                String platformVer = Build.VERSION.RELEASE;
                Log.d( "DeviceUtil", platformVer );
                String uuid = computeDeviceUuid( this.host.activity );

                JSONObject json = new JSONObject();
                json.put( "modelName", deviceName);
                json.put( "platform", "Android");
                json.put( "platformVer", platformVer);
                json.put( "uuid", uuid);
                // The reply is the JSON text, not the object, so the page receives a string to
                // parse.
                callback.sendSuccess( json.toString() );

            } catch( Exception e) {
                FileLogger.writeLog( 31, e.toString() );
                callback.sendError();
            }
        }
        else {
            callback.sendError( "not found method" );
        }
    }
}
