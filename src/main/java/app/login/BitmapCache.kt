package app.login

import android.graphics.Bitmap
import android.util.LruCache

/**
 * @param maxSize the maximum total size of the cached bitmaps, in kilobytes.
 */
class BitmapCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {

    override fun sizeOf(key: String, bitmap: Bitmap): Int {
        // Sizes are counted in whole kilobytes, so a bitmap under 1024 bytes counts as zero.
        return bitmap.getByteCount() / 1024
    }
}
