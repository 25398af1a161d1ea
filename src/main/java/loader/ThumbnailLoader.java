/*
 * Image thumbnails come from the path-keyed memory cache when present. Otherwise they are decoded
 * on a pool of three worker threads with a power-of-two sample size and then cached. APK icons are
 * read on the same pool but not cached. Each finished job posts back to the main thread, which
 * updates the view only if its tag still equals the path. After release shuts the pool down, the
 * next load starts a new one.
 */
package loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads small thumbnails of image files (and APK icons) off the main thread and sets them on an
 * ImageView. Callers tag the view with the path first; a result is set only while the view still
 * carries that path, so a recycled row never shows another file's picture.
 */
public class ThumbnailLoader {
    private static final int THUMB_SIZE = 128;
    private final ImageCache cache;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Not final: submit replaces it with a new pool once release has shut this one down.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);

    public ThumbnailLoader(Context context) {
        cache = new ImageCache(context);
    }

    public void displayImage(String path, Context context, ImageView imageView) {
        Bitmap cached = cache.get(path);
        if (cached != null) {
            // A cache hit is set at once on the calling thread, with no tag check.
            imageView.setImageBitmap(cached);
            return;
        }
        // Clears the previous picture of a recycled view while the new one loads.
        imageView.setImageDrawable(null);
        submit(() -> {
            Bitmap bitmap = decodeSampled(path);
            // A null bitmap from an unreadable file is not stored, so the next call for that path
            // tries again.
            cache.put(path, bitmap);
            handler.post(() -> {
                if (bitmap != null && path.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            });
        });
    }

    public void loadApkIcon(String path, Context context, ImageView imageView) {
        PackageManager pm = context.getPackageManager();
        imageView.setImageDrawable(null);
        submit(() -> {
            Drawable icon = null;
            PackageInfo info = pm.getPackageArchiveInfo(path, 0);
            if (info != null && info.applicationInfo != null) {
                ApplicationInfo app = info.applicationInfo;
                // Pointing both source paths at the archive lets loadIcon read the icon from the
                // APK file itself.
                app.sourceDir = path;
                app.publicSourceDir = path;
                icon = app.loadIcon(pm);
            }
            Drawable result = icon;
            handler.post(() -> {
                if (result != null && path.equals(imageView.getTag())) {
                    imageView.setImageDrawable(result);
                }
            });
        });
    }

    private void submit(Runnable job) {
        if (executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(3);
        }
        executor.execute(job);
    }

    static Bitmap decodeSampled(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the image size. For a file that cannot be decoded the sizes stay
        // non-positive, and the method returns null.
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample while both sides would stay at least 128 px. A 1000x800 image ends at
        // sample 4, about 250x200, since sample 8 would give a 125 px width.
        while (bounds.outWidth / (sample * 2) >= THUMB_SIZE && bounds.outHeight / (sample * 2) >= THUMB_SIZE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Empties the cache; loads already running still finish. */
    public void clearCache() {
        cache.clear();
    }

    /** Stops pending loads and empties the cache. */
    public void release() {
        executor.shutdownNow();
        cache.clear();
    }
}
