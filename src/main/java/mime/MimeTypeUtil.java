package mime;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME type of a file from the extension of its name; any type when the extension is unknown.
 */
public class MimeTypeUtil {
    public static String getMimeType(String fileName) {
        String type = null;
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (dot >= 0) {
            String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return type != null ? type : "*/*";
    }
}
