/*
 * Picks a drawable for a file path. It checks directory status first, then whether the path is a
 * regular file, then a few exact names, then the extension compared without regard to case;
 * anything unmatched gets a generic icon. APK icons are read from the archive through FileUtil and
 * kept in a static map keyed by the full path string, so later lookups for the same path skip
 * reading the package again.
 */
package app.util2;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.honorscredit.groupware.R;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;

public class FileIconProvider {

    /**
     * Static state shared by every caller for the life of the process; nothing in this code
     * removes entries from the icon map.
     */
    public static class IconCache {
        public static final int defaultValue = 0;
        /**
         * ConcurrentHashMap accepts no null keys or values, so the path and the drawable put into
         * it must both be non-null.
         */
        private static ConcurrentMap<String, Drawable> iconCache = new ConcurrentHashMap<>();
        private static Map<ImageView, String> viewPaths = Collections.synchronizedMap(new ConcurrentHashMap<>());
    }

    static {
        Executors.newFixedThreadPool(5);
        int i = IconCache.defaultValue;
    }

    public static Drawable getIconForFile(Activity activity, String str) {
        File file = new File(str);
        String name = file.getName().toString();
        String extension = "";
        try {
            // Takes everything from the last dot to the end, dot included: "photo.JPG" gives
            // ".JPG" and "backup.tar.gz" gives ".gz". With no dot, lastIndexOf returns -1,
            // substring throws, and the extension stays empty.
            extension = name.substring(name.lastIndexOf("."), name.length());
        } catch (IndexOutOfBoundsException unused) {
        }
        // Directories are handled before any extension check, so a folder named "music.zip" still
        // gets a folder icon. Only the exact names "sdcard" and "system" get their own icons.
        if (file.isDirectory()) {
            return file.getName().equals("sdcard") ? activity.getResources().getDrawable(R.drawable.ic_file_sdcard) : file.getName().equals("system") ? activity.getResources().getDrawable(R.drawable.ic_file_system) : activity.getResources().getDrawable(R.drawable.ic_file_myfolder);
        } else if (!file.isFile()) {
            // Paths that are neither a directory nor a regular file, including paths that do not
            // exist, get the generic icon.
            return activity.getResources().getDrawable(R.drawable.ic_file_etc);
        } else {
            // A regular file named exactly "vendor" gets the generic icon before its extension is
            // looked at.
            if (file.getName().equals("vendor")) {
                return activity.getResources().getDrawable(R.drawable.ic_file_etc);
            }
            if (extension.equalsIgnoreCase(".zip")) {
                return activity.getResources().getDrawable(R.drawable.ic_file_myzip);
            }
            if (extension.equalsIgnoreCase(".rar")) {
                return activity.getResources().getDrawable(R.drawable.ic_file_rar);
            }
            if (extension.equalsIgnoreCase(".pdf")) {
                return activity.getResources().getDrawable(R.drawable.ic_file_pdf_icon);
            }
            if (extension.equalsIgnoreCase(".txt")) {
                return activity.getResources().getDrawable(R.drawable.ic_file_textpng);
            }
            if (extension.equalsIgnoreCase(".html")) {
                return activity.getResources().getDrawable(R.drawable.ic_file_html);
            }
            if (extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".gif") || extension.equalsIgnoreCase(".jpeg") || extension.equalsIgnoreCase(".tiff")) {
                return activity.getResources().getDrawable(R.drawable.ic_file_image);
            }
            if (extension.equalsIgnoreCase(".mp3") || extension.equalsIgnoreCase(".wav") || extension.equalsIgnoreCase(".m4a")) {
                return activity.getResources().getDrawable(R.drawable.ic_file_audio);
            }
            if (extension.equalsIgnoreCase(".apk")) {
                // APK icons are loaded from the archive once and cached by path
                Drawable drawable = null;
                // Lookup is keyed by the exact string passed in, so two spellings of the same path
                // are cached separately.
                if (IconCache.iconCache.containsKey(str)) {
                    drawable = (Drawable) IconCache.iconCache.get(str);
                }
                if (drawable == null) {
                    // On a miss the icon is loaded and stored. If two threads miss on the same
                    // path at once, both load it and the later put wins.
                    drawable = new FileUtil(activity).loadApkIcon(str);
                    IconCache.iconCache.put(str, drawable);
                }
                return drawable;
            } else if (extension.equalsIgnoreCase(".mp4") || extension.equalsIgnoreCase(".3gp") || extension.equalsIgnoreCase(".flv") || extension.equalsIgnoreCase(".ogg") || extension.equalsIgnoreCase(".m4v")) {
                return activity.getResources().getDrawable(R.drawable.ic_file_videos_new);
            } else {
                if (extension.equalsIgnoreCase(".sh") || extension.equalsIgnoreCase(".rc")) {
                    return activity.getResources().getDrawable(R.drawable.ic_file_script_file);
                }
                if (extension.equalsIgnoreCase(".prop")) {
                    return activity.getResources().getDrawable(R.drawable.ic_file_build_file);
                }
                if (extension.equalsIgnoreCase(".xml")) {
                    return activity.getResources().getDrawable(R.drawable.ic_file_xml);
                }
                if (extension.equalsIgnoreCase(".doc") || extension.equalsIgnoreCase(".docx")) {
                    return activity.getResources().getDrawable(R.drawable.ic_file_msword);
                }
                if (extension.equalsIgnoreCase(".ppt") || extension.equalsIgnoreCase(".pptx")) {
                    return activity.getResources().getDrawable(R.drawable.ic_file_ppt);
                }
                // Any extension not listed above, including the empty one left by a name without a
                // dot, falls through to the generic icon.
                return (extension.equalsIgnoreCase(".xls") || extension.equalsIgnoreCase(".xlsx")) ? activity.getResources().getDrawable(R.drawable.ic_file_spreadsheet) : activity.getResources().getDrawable(R.drawable.ic_file_etc);
            }
        }
    }
}
