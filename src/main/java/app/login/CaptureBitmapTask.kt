/*
 * Turns a web view into a thumbnail in three steps. First, capture draws the view into a full-size
 * ARGB bitmap in the caller's context. Next, ScaleAndCacheTask shrinks it on Dispatchers.Default
 * and stores it in the viewer's thumbCache. Last, the thumbnail image view shows the result. The
 * bitmap passes between the steps through one Ref.ObjectRef, which the scaling step overwrites in
 * place. The scale comes from the thumbnail's last measured size, kept on the adapter.
 */
package app.login

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.view.View
import app.webview.NAWebKitFragment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CaptureBitmapTask(private val viewHolder: MultiViewerFragment.ThumbnailAdapter.ThumbnailViewHolder,
                        private val itemHolder: MultiViewerFragment.ThumbnailAdapter,
                        private val webkitView: NAWebKitFragment,
                        private val cacheKey: String, private val viewer: MultiViewerFragment) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = capture()

    suspend fun capture() {
        val width = viewHolder.thumb.width
        val height = viewHolder.thumb.height
        // A zero size, as when the thumbnail is not yet laid out, keeps the width or height the
        // adapter stored earlier.
        if (width > 0) {
            itemHolder.originalWidth = width
        }
        if (height > 0) {
            itemHolder.originalHeight = height
        }
        val bitmap0: Ref.ObjectRef<Bitmap?> = Ref.ObjectRef()
        val view: View = webkitView.view ?: webkitView.webView
        val bitmap = Bitmap.createBitmap(view.width, view.height,
            Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        bitmap0.element = bitmap
        // Scale and cache the snapshot off the main thread
        withContext(Dispatchers.Default) {
            ScaleAndCacheTask(bitmap0,
                itemHolder,
                cacheKey,
                viewer)
                .execute()
        }
        // Shows null when scaling was skipped, which clears the thumbnail.
        viewHolder.thumb.setImageBitmap(bitmap0.element)
    }


    class ScaleAndCacheTask(private val bitmap: Ref.ObjectRef<Bitmap?>,
                            private val itemHolder: MultiViewerFragment.ThumbnailAdapter,
                            private val cacheKey: String, private val viewer: MultiViewerFragment) {

        fun execute() {
            val originalBenitmap = bitmap.element
            val originalWidth = itemHolder.originalWidth
            val originalHeight = itemHolder.originalHeight
            // Scales by the width ratio alone, so the aspect ratio is kept: a 1000x1600 snapshot
            // for a 200-wide thumbnail gives a ratio of 0.2 and a 200x320 bitmap. With no stored
            // size the result is null and nothing is cached.
            bitmap.element = if (originalBenitmap != null && originalWidth != 0 && originalHeight != 0) {
                val bwidth = originalBenitmap.width
                val bheight = originalBenitmap.height
                val ratio = originalWidth.toFloat() / bwidth
                val matrix = Matrix()
                matrix.postScale(ratio, ratio)
                val retBitmap = Bitmap.createBitmap(originalBenitmap, 0, 0, bwidth,
                    bheight, matrix, false)
                originalBenitmap.recycle()
                retBitmap
            } else {
                null
            }
            val benitmap = bitmap.element
            if (cacheKey.isNotEmpty() && benitmap != null) {
                viewer.thumbCache?.put(cacheKey, benitmap)
            }
        }
    }
}
