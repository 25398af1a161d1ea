/*
 * Runnable that fills one thumbnail row for a page position. It looks for the web view whose
 * pageIndex matches. It labels the row with that view's title, or leaves the label empty when an
 * error-page child is present. It then shows the bitmap cached under the view's tag, or launches
 * CaptureBitmapTask on the main dispatcher.
 */
package app.login

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class ThumbnailLoader(
    private val owner: MultiViewerFragment,
    private val position: Int,
    private val item: IndexedTextView,
    private val parentHolder: MultiViewerFragment.ThumbnailAdapter,
    private val holder: MultiViewerFragment.ThumbnailAdapter.ThumbnailViewHolder
) : Runnable {
    override fun run() {
        // If no web view has this page index, nothing in the row is updated.
        owner.webBrowserView.webViewList.firstOrNull {
            it.pageIndex == position
        }?.let { webkitView ->
            val key: String = webkitView.viewTag
            item.textView?.text = if (webkitView.findChildByTag("NANativeErrorPageView") != null) "" else webkitView.webView.title

            owner.thumbCache?.get(key)?.let {
                holder.imageView.setImageBitmap(it)
            } ?: run {
                // No cached thumbnail: capture one on the main thread.
                GlobalScope.launch(Dispatchers.Main, block = CaptureBitmapTask(holder, parentHolder, webkitView, key, owner))
            }
        }
    }
}
