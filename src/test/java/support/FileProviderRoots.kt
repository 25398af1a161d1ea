package support

import androidx.core.content.FileProvider

/**
 * FileProvider keeps its roots per authority for the life of the process; each Robolectric test has
 * its own data folders, so a test that hands out FileProvider addresses clears them first.
 */
fun resetFileProviderRoots() {
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    synchronized(cache.get(null)) { (cache.get(null) as HashMap<*, *>).clear() }
}
