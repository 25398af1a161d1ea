package config

import android.os.Build

/**
 * Build-level switches read at start-up and by the file screens.
 */
object AppConfig {
    @JvmStatic
    val instance: AppConfig
        get() = this

    /**
     * From Android 10 (Q) the app keeps its folders under filesDir instead of the external
     * storage root.
     */
    @get:JvmName("scopedStorage")
    val isScopedStorage: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    @JvmStatic
    fun isScopedStorage(): Boolean = isScopedStorage

    /**
     * The system document picker (ACTION_OPEN_DOCUMENT) is used for files from Android 10 on.
     */
    @JvmStatic
    fun isSafSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
