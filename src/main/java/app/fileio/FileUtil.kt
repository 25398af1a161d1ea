package app.fileio

import java.io.File

/**
 * File checks of the login screen's image cache.
 */
object FileUtil {
    @JvmStatic
    fun exists(path: String): Boolean = File(path).exists()
}
