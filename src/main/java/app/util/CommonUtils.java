package app.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.cyvotec.gwoneui.datastore.NAProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util3.FileLogger;
import common.util.CommonUtilsKt;
import security.NSTUtil;

/**
 * Static helpers shared by the app: lenient JSON reads, small file operations, hashing and the
 * encryption of locally stored data.
 */
public class CommonUtils {

    /** The string under key, or "" when the object is null or the key is absent. */
    public static String optString(JSONObject json, String key) {
        if (json == null) return "";
        return json.optString(key, "");
    }

    public static String getJsonString(JSONObject json, String key) {
        return optString(json, key);
    }

    public static String getJsonStringData(JSONObject json, String key) {
        return optString(json, key);
    }

    public static boolean optBoolean(JSONObject json, String key) {
        return json != null && json.optBoolean(key, false);
    }

    public static int optIntOr(JSONObject json, String key, int defaultValue) {
        if (json == null) return defaultValue;
        return json.optInt(key, defaultValue);
    }

    public static int getJsonIntData(JSONObject json, String key) {
        return optIntOr(json, key, 0);
    }

    /** The array under key, or an empty array when it is absent, so callers can read length(). */
    public static JSONArray optJsonArray(JSONObject json, String key) {
        JSONArray array = json == null ? null : json.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        return optJsonArray(json, key);
    }

    /** The object under key, or null when it is absent. */
    public static JSONObject getJsonObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    public static String joinWithSeparator(Collection<?> collection, String separator) {
        return CommonUtilsKt.joinWithSeparator(collection, separator);
    }

    public static String sha256Hex(String text) {
        return CommonUtilsKt.sha256Hex(text);
    }

    public static String timestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static void deleteFile(String path) {
        if (path != null) new File(path).delete();
    }

    /** Deletes everything below dir, keeping dir itself. */
    public static void clearDirectory(String tag, File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) clearDirectory(tag, file);
            if (!file.delete()) FileLogger.writeLog(31, tag + " : not deleted " + file.getPath());
        }
    }

    /**
     * The MIME type of a URL-encoded file URI or name, from its extension, else the provider's for a
     * content URI (a picked or shared document's path has no extension); application/octet-stream
     * when neither knows it.
     */
    public static String getMimeType(String encodedUri) {
        String name = encodedUri;
        try {
            name = URLDecoder.decode(encodedUri, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(encodedUri);
        if (TextUtils.isEmpty(extension)) {
            int dot = name.lastIndexOf('.');
            extension = dot < 0 ? "" : name.substring(dot + 1);
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        if (type == null && name.startsWith("content:")) type = NAProperties.context.getContentResolver().getType(Uri.parse(name));
        return type != null ? type : "application/octet-stream";
    }

    private static File dataFile(Context context, String dir, String name) {
        Context ctx = context != null ? context : NAProperties.context;
        File folder = new File(ctx.getFilesDir(), dir);
        folder.mkdirs();
        return new File(folder, name);
    }

    /** The bytes of the app's file dir/name, or null when it does not exist or cannot be read. */
    public static byte[] loadBytes(Context context, String dir, String name) {
        File file = dataFile(context, dir, name);
        if (!file.exists()) return null;
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
            return bytes;
        } catch (IOException e) {
            FileLogger.writeLog(31, e.toString());
            return null;
        }
    }

    public static void saveBytes(Context context, String dir, String name, byte[] data, boolean append) {
        try (FileOutputStream out = new FileOutputStream(dataFile(context, dir, name), append)) {
            out.write(data);
        } catch (IOException e) {
            FileLogger.writeLog(31, e.toString());
        }
    }

    public static byte[] encrypt(String text) {
        return NSTUtil.encrypt(text);
    }

    public static String decrypt(String text) {
        return NSTUtil.decryptText(text);
    }
}
