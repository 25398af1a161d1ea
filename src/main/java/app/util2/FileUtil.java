/*
 * File helpers: extension extraction, a partial MD5 fingerprint of a file's leading bytes, and
 * loading an APK's icon through the package manager. The constructor stores its activity in a
 * static field that loadApkIcon reads, so an instance must be built before icons are loaded, and
 * the activity passed most recently is the one every instance uses. FileComparator orders
 * directories before files, then by locale-aware name.
 */
package app.util2;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import com.honorscredit.groupware.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.Comparator;

public class FileUtil {
    private static Activity activity;

    private static class FileComparator implements Comparator {
        private Collator collator;

        private FileComparator() {
            this.collator = Collator.getInstance();
        }

        @Override
        public int compare(Object first, Object second) {
            File file = (File) first;
            File other = (File) second;
            if (file == other) {
                return 0;
            }
            if (file.isDirectory() && other.isFile()) {
                return -1;
            }
            if (file.isFile() && other.isDirectory()) {
                return 1;
            }
            // Collator follows the default locale's rules, so the order can differ from plain
            // String.compareTo.
            return this.collator.compare(file.getName(), other.getName());
        }
    }

    static {
        new FileComparator();
    }

    public FileUtil(Activity activity) {
        // Overwrites the activity shared by all instances.
        FileUtil.activity = activity;
    }

    public static String getExtension(String str) {
        if (str == null) {
            return null;
        }
        int lastIndexOf = str.lastIndexOf(".");
        // Keeps the dot: "a.b.txt" gives ".txt", a name without a dot gives an empty string, and
        // null input gives null. A dot in a directory part counts too, so "dir.d/file" gives
        // ".d/file".
        return lastIndexOf >= 0 ? str.substring(lastIndexOf) : "";
    }

    // Files over 1 KB are hashed from a leading sample only
    public static String computeMd5(String str) {
        File file = new File(str);
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
            // For a 5,000,000-byte file the buffer holds 50,000 bytes, a hundredth; for a
            // 10,240-byte file it holds 1,024, a tenth. Files of 1,024 bytes or less are read
            // whole. A single read may fill less than the buffer, and any unfilled tail stays zero
            // and is hashed as well.
            if (file.length() > 1048576) {
                byte[] buffer = new byte[((int) file.length()) / 100];
                fileInputStream.read(buffer);
                // Signum 1 makes the digest a positive number. toString(16) drops leading zeros,
                // so the hex string can be shorter than 32 characters.
                return new BigInteger(1, instance.digest(buffer)).toString(16);
            } else if (file.length() > 1024) {
                byte[] buffer = new byte[((int) file.length()) / 10];
                fileInputStream.read(buffer);
                return new BigInteger(1, instance.digest(buffer)).toString(16);
            } else {
                byte[] buffer = new byte[((int) file.length())];
                fileInputStream.read(buffer);
                return new BigInteger(1, instance.digest(buffer)).toString(16);
            }
            } finally {
                fileInputStream.close();
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("cannot initialize MD5 hash function", e);
        } catch (IOException e) {
            StringBuilder message = new StringBuilder("cannot read file ");
            message.append(file.getAbsolutePath());
            // Read failures surface as an unchecked exception that names the absolute path.
            throw new RuntimeException(message.toString(), e);
        }
    }

    public Drawable loadApkIcon(String str) {
        try {
            ApplicationInfo applicationInfo = activity.getPackageManager().getPackageArchiveInfo(str, 1).applicationInfo;
            // Pointing both source paths at the archive lets loadIcon read resources from an
            // uninstalled file. A file that cannot be parsed makes getPackageArchiveInfo return
            // null, and the resulting exception leads to the catch below.
            applicationInfo.sourceDir = str;
            applicationInfo.publicSourceDir = str;
            Drawable loadIcon = applicationInfo.loadIcon(activity.getPackageManager());
            if (loadIcon.getIntrinsicHeight() > 50) {
                loadIcon.getIntrinsicWidth();
            }
            return loadIcon;
        } catch (Exception unused) {
            // Any failure yields the stock APK drawable instead of throwing.
            return activity.getResources().getDrawable(R.drawable.apk_file);
        }
    }
}
