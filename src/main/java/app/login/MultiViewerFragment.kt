/*
 * Shows every page held by the browser fragment as a thumbnail grid, where the user can pick a
 * page, close one or add one from the menu. onActivityReady rebuilds all state on each call: the
 * menu script request, the item list, the bitmap cache, grid columns, spacing and adapter. It also
 * snapshots the selected page into expandedImageView. selectItemIndex is shared by the adapter's
 * highlight, close handling, selectItem and zoomOutToThumb. The companion's helpers move
 * expandedImageView between a thumbnail's bounds and the container and store the running animation
 * in currentAnimator so the next one can cancel it.
 */
package app.login

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.browser.SquareRelativeLayout
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAGwMenu

import app.menu.MenuBottomSheet
import app.menu.ResultListener
import app.navigation.BaseViewFragment
import app.util3.CommonUtil
import app.util3.FileLogger
import app.webview2.ActionRunnable
import app.webview2.ParamRunnable
import app.webview2.WebBrowserFragment

/**
 * A fragment containing a simple view.
 */
class MultiViewerFragment : BaseViewFragment(), View.OnClickListener, ResultListener {

	private lateinit var recyclerView: RecyclerView
	private lateinit var closeAllView: TextView
	private lateinit var completeView: TextView
	private lateinit var addImageView: ImageView
	private lateinit var expandedImageView: ImageView
	private lateinit var multiRoot: View
	/**
	 * Assigned from outside; onActivityReady, the click handlers and onDestroy all use it, so it
	 * must be set before any of them runs or Kotlin throws UninitializedPropertyAccessException.
	 */
	lateinit var webBrowserView: WebBrowserFragment

	/**
	 * Keyed by each web view's viewTag; a new cache replaces the old one on every onActivityReady.
	 */
	var thumbCache: LruCache<String, Bitmap>? = null
	private var currentAnimator: Animator? = null
	/**
	 * Reads and writes the same currentAnimator that the zoom helpers set and cancel.
	 */
	var animator: Animator? get() = currentAnimator; set(value) { currentAnimator = value }
	private var shortAnimationDuration: Int = 0
	/**
	 * One entry per web view whose view is non-null; itemCloseButtonClick renumbers entries so
	 * each index matches its adapter position.
	 */
	private val itemList = mutableListOf<IndexedTextView>()

	var selectItemIndex = START_INDEX
	/**
	 * Once set, further selectItem calls return at once, so repeated taps during a transition
	 * start nothing.
	 */
	private var isSelecting: Boolean = false
	private var spanCount = 2
	private var imageScaleType = ImageView.ScaleType.MATRIX
	/**
	 * Full-size snapshot of the selected page; the next onActivityReady recycles it if it is still
	 * live.
	 */
	private var thumbBitmap: Bitmap? = null
	/**
	 * Kept so the previous decoration can be removed before a new one is added; otherwise spacing
	 * would stack on each rebuild.
	 */
	private var mRecyclerDecoration: RecyclerView.ItemDecoration? = null

	/**
	 * Also called from onConfigurationChanged, so each step resets existing state instead of
	 * assuming a fresh fragment.
	 */
	override fun onActivityReady() {
		blockTouch()
		FileLogger.writeLog(31, "requestGwMenulist()")
		// Runs the menu script on the web view whose pageIndex equals selectItemIndex; only when
		// none matches does it fall back to the first web view with the logging callback.
		webBrowserView.run {
			webViewArrayList.firstOrNull { it.pageIndex == selectItemIndex }
					?.webView
					?.evaluateJavascript(ConstDefine.javascriptMenuString, JsValueCallback.instance)
					?: webViewArrayList[0].webView.evaluateJavascript(ConstDefine.javascriptMenuString, JsValueLogCallback.instance)
		}
		itemList.clear()
		currentAnimator?.cancel()
		// The first block yields the bitmap only if it is not yet recycled, so recycle is called
		// only on a live bitmap before the reference is dropped.
		thumbBitmap?.run {
			if (isRecycled) {
				null
			} else {
				return@run this
			}
		}?.run {
			recycle()
			thumbBitmap = null
		}
		shortAnimationDuration = parentResources.getInteger(R.integer.AnimTime100)
		// Portrait uses two columns with MATRIX scaling; landscape uses three with FIT_CENTER.
		if (parentResources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			spanCount = 2
			imageScaleType = ImageView.ScaleType.MATRIX
		} else {
			spanCount = 3
			imageScaleType = ImageView.ScaleType.FIT_CENTER
		}

		thumbCache?.run {
			webBrowserView.webViewList.forEach {
				remove(it.viewTag)
			}
		}
		thumbCache?.evictAll()

		// Heap limit in KiB, with an eighth given to the cache; for example, a 256 MiB heap gives
		// 262144 KiB and a budget of 32768.
		val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
		val cacheSize = maxMemory / 8

		FileLogger.writeLog(31, "maxMemory = ${CommonUtil.formatFileSize(Runtime.getRuntime().maxMemory())}")
		FileLogger.writeLog(31, "cacheSize = ${CommonUtil.formatFileSize(Runtime.getRuntime().maxMemory() / 8)}")

		thumbCache = BitmapCache(cacheSize)

		FileLogger.writeLog(31, "createView() selectItemIndex = $selectItemIndex")

		// Web views without a view get no item; the selected one is drawn at its full width and
		// height into expandedImageView.
		webBrowserView.webViewList.forEachIndexed { index, webkitView ->
			FileLogger.writeLog(31, "")
			FileLogger.writeLog(31, "index = $index , ${webkitView.viewTag} itemIndex = ${webkitView.pageIndex}")
			webkitView.view?.run {
				itemList.add(IndexedTextView(index))
				if (index == selectItemIndex) {
					thumbBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
						draw(Canvas(this))
						expandedImageView.setImageBitmap(this)
					}
				}
			}
		}
		mRecyclerDecoration?.run {
			recyclerView.removeItemDecoration(this)
		}
		// Spacing and column count must agree with the layout manager below, so both use
		// spanCount.
		mRecyclerDecoration = SpacingDecoration(spanCount, parentResources.getDimensionPixelSize(R.dimen.list_item_multi_viewer_spacing), true)
		with(recyclerView) {
			layoutManager = GridLayoutManager(viewController, spanCount)
			adapter = ThumbnailAdapter(itemList)
			addItemDecoration(mRecyclerDecoration!!)
			(layoutManager as GridLayoutManager).scrollToPositionWithOffset(selectItemIndex, parentResources.getDimensionPixelSize(R.dimen.list_item_multi_scroll_top_offset))
		}
		// ActionRunnable is posted to the main looper and runs after 300 ms.
		Handler(Looper.getMainLooper()).postDelayed(ActionRunnable(this), 300)
		closeAllView.setOnClickListener(this)
		completeView.setOnClickListener(this)
		addImageView.setOnClickListener(this)
	}

	/**
	 * Back behaves like the complete button and returns to the selected page.
	 */
	override fun onBackPressed() {
		selectItem(selectItemIndex)
	}

	/**
	 * Removes the item and keeps selectItemIndex on the same page. For example, with four items
	 * and the third selected (index 2): closing index 0 moves the selection to 1, closing index 3
	 * keeps it at 2, and closing index 2 moves it to the new last index, 2.
	 */
	fun itemCloseButtonClick(position: Int) {
		FileLogger.writeLog(31, "itemCloseButtonClick() $position")
		itemList.removeAt(position)
		if (position <= selectItemIndex) {
			if (position < selectItemIndex) { // an item before the selected one was removed
				selectItemIndex--
			} else {
				selectItemIndex = itemList.lastIndex // the selected item itself was removed
			}
		}
		FileLogger.writeLog(31, "selectItemIndex 재설정 = $selectItemIndex")
		// Each row's click listeners were built with their bind-time position, so indices are
		// renumbered to match the shifted list.
		itemList.forEachIndexed { index, indexedTextView ->
			FileLogger.writeLog(31, "$index itemIndex = ${indexedTextView.index}")
			indexedTextView.index = index
			FileLogger.writeLog(31, "재설정 $index itemIndex = ${indexedTextView.index}")
		}
		recyclerView.adapter?.notifyItemRemoved(position)
		// When the last item was removed, position now equals the size, so the refresh starts one
		// earlier; for example, removing index 2 of three starts at 1.
		if (position >= itemList.size) {
			recyclerView.adapter?.notifyItemRangeChanged(position - 1, itemList.size)
		} else {
			recyclerView.adapter?.notifyItemRangeChanged(position, itemList.size)
		}
		// The browser is told the same adapter position that was removed here.
		webBrowserView.closeWebView(position)
	}

	fun performAction(position: Int) = itemCloseButtonClick(position)

	/**
	 * If the row for itemIndex is on screen, puts its image in expandedImageView and defers the
	 * transition to DeferredAction; otherwise it switches page at once with no animation.
	 */
	fun selectItem(itemIndex: Int) {
		FileLogger.writeLog(31, "selectItemButtonClick() ${itemIndex}")
		if (isSelecting) return
		else isSelecting = true
		recyclerView.layoutManager?.run {
			repeat(childCount) {
				val v = getChildAt(it)
				if (v != null && getPosition(v) == itemIndex) {
					FileLogger.writeLog(31, "pos = ${getPosition(v)}")
					FileLogger.writeLog(31, "zoomInImageFromThumb()")
					webBrowserView.webViewList.firstOrNull { webkitView -> webkitView.pageIndex == itemIndex }?.run {
						val position = viewTag
						// A cached thumbnail is reused; only on a miss is the page drawn, scaled
						// and stored.
						var thumbBitmap = thumbCache?.get(position)
						if (thumbBitmap == null) {
							// Falls back to the WebView itself when the page has no separate view.
							val view = view ?: webView
							thumbBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).run fullBitmap@{
								view.draw(Canvas(this))
								v.let { imageView ->
									val thumbWidth = imageView.width
									val thumbHeight = imageView.height
									if (0 != thumbWidth && 0 != thumbHeight) {
										val widthValue = width
										val heightValue = height
										// One scale for both axes keeps the page's aspect ratio;
										// for example, a 1080×1920 page and a 500 px wide row give
										// scale 0.463 and about 500×889. The full-size bitmap is
										// recycled once the scaled copy exists, and the result is
										// null while the row has no measured size.
										val scale = thumbWidth.toFloat() / widthValue
										Matrix().run {
											this.postScale(scale, scale)
											Bitmap.createBitmap(this@fullBitmap, 0, 0, widthValue, heightValue, this, false).also {
												this@fullBitmap.recycle()
											}
										}
									} else {
										null
									}
								}
							}
							thumbCache?.put(position, thumbBitmap)
						}
						expandedImageView.setImageBitmap(thumbBitmap)
					}
					// Posted so it runs after the new bitmap is set; the return ends the scan of
					// visible rows.
					expandedImageView.post(DeferredAction(this@MultiViewerFragment, v, itemIndex))
					return
				}
			}
			// 선택된 아이템이 보이지 않는 상태라면 에니메이션 없이 화면 전환한다.
			FileLogger.writeLog(31, "선택된 아이템이 보이지 않는 상태라면 에니메이션 없이 화면 전환한다.")
			webBrowserView.replaceWebView(itemIndex)
			popNewestView()
		}
	}

	/**
	 * Only request code 9 with an NAGwMenu result is handled: it closes this view and passes the
	 * menu URL to the browser. Other codes or result types do nothing.
	 */
	override fun onResult(requestCode: Int, resultObject: Any?) {
		FileLogger.writeLog(31, "onSelect()")
		when (requestCode) {
			9 -> {
				(resultObject as? NAGwMenu)?.run {
					popNewestView()
					webBrowserView.onScriptResult(null, menuUrl, "")
				}
			}
		}
	}

	override fun onClick(v: View) {
		when (v.id) {
			R.id.multi_viewer_close_all -> {
				webBrowserView.toggleLoading(true)
			}
			R.id.multi_viewer_complete -> {
				selectItem(selectItemIndex)
			}
			R.id.multi_viewer_add -> {
				// The sheet gets new NAGwMenu objects holding only title and menuUrl, not the
				// stored menu entries themselves.
				val tempGwMenuList = mutableListOf<NAGwMenu>().apply { for (it in NADataStore.gwMenuList) add(NAGwMenu(it.title, it.menuUrl)) }
				MenuBottomSheet(viewController, tempGwMenuList, MenuBottomSheet.MenuMode.ADD, this).show()
			}
		}
	}

	/**
	 * Column count and scale type depend on orientation, so the whole grid is rebuilt.
	 */
	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		onActivityReady()
	}

	/**
	 * Binds the lateinit views; this must happen before onActivityReady reads them.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.content_multi_viewer, container, false).also { root ->
			recyclerView = root.findViewById(R.id.multi_viewer_recycler_view)
			closeAllView = root.findViewById(R.id.multi_viewer_close_all)
			completeView = root.findViewById(R.id.multi_viewer_complete)
			addImageView = root.findViewById(R.id.multi_viewer_add)
			expandedImageView = root.findViewById(R.id.expanded_image)
			multiRoot = root.findViewById(R.id.multi_container)
		}
	}

	override fun onDestroy() {
		webBrowserView.webViewList.forEach {
			thumbCache?.remove(it.viewTag)
		}
		thumbCache?.evictAll()
		super.onDestroy()
	}

	/**
	 * Holds the fragment's own itemList, so removals in itemCloseButtonClick are already seen when
	 * the notify calls run.
	 */
	inner class ThumbnailAdapter(private val dataList: MutableList<IndexedTextView>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		private var position = 0
		private var offset = 0
		/**
		 * originalWidth and getPosition/setPosition share the position field; originalHeight and
		 * getOffset/setOffset share offset.
		 */
		var originalWidth: Int get() = position; set(value) { position = value }
		var originalHeight: Int get() = offset; set(value) { offset = value }

		override fun getItemCount() = dataList.size

		/**
		 * Highlights only the row at selectItemIndex. Action code 0 selects and 1 closes, each
		 * bound to this position. The row's title view is linked to its IndexedTextView, and
		 * ThumbnailLoader is posted to run once the image view is laid out.
		 */
		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			(holder as ThumbnailViewHolder).run {
				if (position == selectItemIndex) selectItemButton.setBackgroundResource(R.drawable.list_item_multi_viewer_background)
				else selectItemButton.setBackgroundResource(0)
				selectItemButton.setOnClickListener(ActionClickListener(this@MultiViewerFragment, position, 0))
				closeButton.setOnClickListener(ActionClickListener(this@MultiViewerFragment, position, 1))
				val indexedTextView = dataList[position]
				indexedTextView.textView = titleView
				imageView.scaleType = imageScaleType
				imageView.post(ThumbnailLoader(this@MultiViewerFragment, position, indexedTextView, this@ThumbnailAdapter, this))
			}
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			// Create a new view, which defines the UI of the list item
			val selectItemButton = LayoutInflater.from(parent.context).inflate(R.layout.list_item_multi_viewer, parent, false) as SquareRelativeLayout
			val imageView = selectItemButton.findViewById<ImageView>(R.id.item_image)
			val closeButton = selectItemButton.findViewById<ImageView>(R.id.item_close)
			val titleView = selectItemButton.findViewById<TextView>(R.id.item_title)
			val params = selectItemButton.layoutParams
			// Row height is one column's share of display width plus a tenth; for example, 1080 px
			// over two columns gives 540 + 54 = 594 px.
			val height = viewController.windowManager.defaultDisplay.width / spanCount
			params.height = height + height / 10
			selectItemButton.layoutParams = params
			return ThumbnailViewHolder(selectItemButton, closeButton, imageView, titleView)
		}

		fun getOffset(): Int {
			return offset
		}

		fun getPosition(): Int {
			return position
		}

		fun setOffset(offset: Int) {
			this.offset = offset
		}

		fun setPosition(position: Int) {
			this.position = position
		}

		inner class ThumbnailViewHolder(val selectItemButton: SquareRelativeLayout,
		                                val closeButton: ImageView,
		                                val imageView: ImageView,
		                                val titleView: TextView,
		                                position: Int = 0,
		                                offset: Int = 0) : RecyclerView.ViewHolder(selectItemButton)
	}

	/**
	 * Adds spacing around the items of a grid.
	 *
	 * spanCount The amount of columns in the grid
	 * spacing Amount of pixels between grid items
	 */
	class SpacingDecoration(private val spanCount: Int, private val spacing: Int, includeEdge: Boolean) : RecyclerView.ItemDecoration() {
		/**
		 * For spanCount 2 and spacing 20, column 0 gets left 20 and right 10, column 1 gets left
		 * 10 and right 20, so every gap is 20 px. Only the first row gets top spacing; every row
		 * gets bottom spacing.
		 */
		override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView,
		                            state: RecyclerView.State) {
			val position = parent.getChildAdapterPosition(view) // item position
			val column = position % spanCount // item column
			outRect.left = spacing - column * spacing / spanCount
			outRect.right = (column + 1) * spacing / spanCount
			if (position < spanCount) { // top edge
				outRect.top = spacing
			}
			outRect.bottom = spacing // item bottom
		}
	}

	companion object {
		const val START_INDEX = 0

		/**
		 * Animates the expanded image from the bounds of [thumbView] to the whole container.
		 */
		@JvmStatic
		fun animateExpandFromThumb(multiViewerFragment: MultiViewerFragment, thumbView: View, itemIndex: Int) {
			with(multiViewerFragment) {
				val expandedImageView = expandedImageView
				val startBounds = Rect()
				val finalBounds = Rect()
				val globalOffset = Point()
				// If there's an animation in progress, cancel it immediately and proceed with this one.
				currentAnimator?.cancel()
				// The starting global visibility rectangles of the thumbnail and the zoomed-in view.
				thumbView.getGlobalVisibleRect(startBounds)
				// Both rectangles are shifted by the container's global offset so they share the
				// container's coordinates.
				multiRoot.getGlobalVisibleRect(finalBounds, globalOffset)
				startBounds.offset(-globalOffset.x, -globalOffset.y)
				finalBounds.offset(-globalOffset.x, -globalOffset.y)
				val startBoundsF = RectF(startBounds)
				val finalBoundsF = RectF(finalBounds)
				// The width ratio is used for both axes; with pivot at 0,0 the image grows from
				// its top-left corner while X and Y move it. For example, 500 px over 1080 px
				// starts the scale at 0.463.
				val widthDifference = startBoundsF.width() / finalBoundsF.width()
				expandedImageView.visibility = View.VISIBLE
				expandedImageView.pivotX = 0f
				expandedImageView.pivotY = 0f
				AnimatorSet().also { set ->
					set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBoundsF.left, finalBoundsF.left)).apply {
						with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBoundsF.top, finalBoundsF.top))
						with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, widthDifference, 1f))
						with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, widthDifference, 1f))
					}
					set.duration = shortAnimationDuration.toLong()
					set.interpolator = DecelerateInterpolator()
					set.addListener(WebBrowserAnimListener(this, itemIndex))
					set.start()
				}.also {
					// Stored so the next expand or collapse can cancel this one.
					currentAnimator = it
				}
			}
		}

		/**
		 * Animates the expanded image from the whole container back onto [thumbView].
		 */
		fun animateCollapseToThumb(multiViewerFragment: MultiViewerFragment, thumbView: View) {
			with(multiViewerFragment) {
				val expandedImageView = expandedImageView
				val startBounds = Rect()
				val finalBounds = Rect()
				val globalOffset = Point()
				// If there's an animation in progress, cancel it immediately and proceed with this one.
				currentAnimator?.cancel()
				// The starting global visibility rectangles of the zoomed-in view and the thumbnail.
				multiRoot.getGlobalVisibleRect(startBounds, globalOffset)
				thumbView.getGlobalVisibleRect(finalBounds)
				finalBounds.offset(-globalOffset.x, -globalOffset.y)
				startBounds.offset(-globalOffset.x, -globalOffset.y)

				val startBoundsF = RectF(startBounds)
				val finalBoundsF = RectF(finalBounds)
				// Separate width and height ratios squeeze the image to the thumbnail's exact
				// rectangle. Single-value ofFloat animates each property from its current value.
				val widthDifference = finalBoundsF.width() / startBoundsF.width()
				val heightDifference = finalBoundsF.height() / startBoundsF.height()
				expandedImageView.pivotX = 0f
				expandedImageView.pivotY = 0f
				AnimatorSet().also { set ->
					set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, finalBoundsF.left)).apply {
						with(ObjectAnimator.ofFloat(expandedImageView, View.Y, finalBoundsF.top))
						with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, widthDifference))
						with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, heightDifference))
					}
					set.duration = shortAnimationDuration.toLong()
					set.interpolator = DecelerateInterpolator()
					set.addListener(HideImageAnimListener(expandedImageView, multiViewerFragment))
					set.start()
				}.also {
					currentAnimator = it
				}
			}
		}

		/**
		 * Shrinks the expanded image back onto the thumbnail of the selected item,
		 * or hides it when that thumbnail is not visible.
		 */
		fun zoomOutToThumb(multiViewerFragment: MultiViewerFragment) {
			// When the selected row is on screen, ParamRunnable is posted with that row; otherwise
			// the image is hidden at once and currentAnimator is cleared.
			with(multiViewerFragment) {
				recyclerView.layoutManager?.run {
					repeat(childCount) {
						val thumbView = getChildAt(it)
						if (thumbView != null && getPosition(thumbView) == selectItemIndex) {
							FileLogger.writeLog(31, "\n\n\nzoomOutImageToThumb()--------------------")
							expandedImageView.post(ParamRunnable(multiViewerFragment, thumbView))
							return
						}
					}
					expandedImageView.visibility = View.GONE
					currentAnimator = null
				}
			}
		}
	}
}

/**
 * Extension alias returning the holder's imageView.
 */
val MultiViewerFragment.ThumbnailAdapter.ThumbnailViewHolder.thumb: ImageView get() = imageView
