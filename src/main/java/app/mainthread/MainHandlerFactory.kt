package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import app.mainthread.a_2

// Dispatcher for the main looper; null when it cannot be created
private val mainDispatcher: MainDispatcherBase? = runCatching {
    // A failure while building the handler leaves this null instead of failing initialisation.
    a_2(Looper.getMainLooper().asHandler(async = true))
}.getOrNull()

/**
 * Returns a [Handler] for this looper. With [async] an asynchronous handler is created
 * where the platform allows it.
 */
internal fun Looper.asHandler(async: Boolean): Handler {
    if (!async) return Handler(this)
    if (Build.VERSION.SDK_INT >= 28) {
        // Handler.createAsync is public from API 28.
        val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
        return method.invoke(null, this) as Handler
    } else {
        try {
            // Below API 28 the constructor with an async flag is looked up reflectively.
            val constructor = Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                java.lang.Boolean.TYPE
            )
            return constructor.newInstance(this, null, true)
        } catch (ignored: NoSuchMethodException) {
            // Hidden constructor absent. Fall back to a plain Handler.
        }
    }
    return Handler(this)
}
