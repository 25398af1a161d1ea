/*
 * Drives the two picker screens under Robolectric. MainActivity's buttons start them,
 * NAGridImageLoaderActivity runs in image and video modes over MediaStoreStandIn, and
 * NAFileExplorerActivity runs over a temporary folder. The grid fills asynchronously, so idleUntil
 * pumps the main looper until the adapter holds the expected count. Each grid or list is then
 * measured and laid out at 480x800, because it has no child rows to click until that happens.
 * Results are read from the shadow activity's result code and its "filenames" string-list extra.
 */
package com.cyvotec.framework.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.cyvotec.framework.activity.fileexplorer.filebrowser.NAFileExplorerActivity
import com.cyvotec.framework.activity.imageloader.NAGridImageLoaderActivity
import com.honorscredit.groupware.R
import devicestubs.MediaStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The framework's two pickers, each opened from its test launcher (MainActivity) or directly. */
@RunWith(RobolectricTestRunner::class)
class FrameworkPickersTest {
    /**
     * TemporaryFolder is fresh for each test, so names such as img1.jpg and docs never collide
     * between tests.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * setupContentProvider registers MediaStoreStandIn under MediaStore.AUTHORITY, so the pickers'
     * media queries reach it, and returns the instance that tests fill through media.add.
     */
    private val media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)

    /**
     * Checks done() every 20 ms and idles the main looper between checks so posted loading
     * callbacks run. After 5 seconds it gives up without failing, so a count that never arrives
     * shows up as a later assertion failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun mainActivityButtonsOpenBothPickers() {
        // setup() takes the activity through create, start and resume, so the button views exist
        // before they are clicked.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btn_test1).performClick()
        // nextStartedActivityForResult takes the next recorded start, so the second call below
        // sees the explorer rather than the image picker again.
        val image = shadowOf(main).nextStartedActivityForResult
        assertEquals(NAGridImageLoaderActivity::class.java.name, image.intent.component!!.className)
        assertEquals("image", image.intent.getStringExtra("fileMode"))
        assertEquals(1000, image.requestCode)
        main.findViewById<View>(R.id.btn_test2).performClick()
        val files = shadowOf(main).nextStartedActivityForResult
        assertEquals(NAFileExplorerActivity::class.java.name, files.intent.component!!.className)
        // getIntExtra defaults to 0 here, so reading 10 shows the launcher really set
        // maxSelectCount.
        assertEquals(10, files.intent.getIntExtra("maxSelectCount", 0))
    }

    /**
     * Opens the grid picker with the mode and limit extras and waits until the adapter holds count
     * items. It then lays the grid out, because getChildAt returns views only after layout.
     */
    private fun startPicker(mode: String, max: Int, count: Int): NAGridImageLoaderActivity {
        val intent = Intent().putExtra("fileMode", mode).putExtra("maxSelectCount", max)
        val activity = Robolectric.buildActivity(NAGridImageLoaderActivity::class.java, intent).setup().get()
        val grid = activity.findViewById<GridView>(R.id.gvImageList)
        idleUntil { grid.adapter.count == count }
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 480, 800)
        return activity
    }

    /** Three photos in the media store, img1 the newest. */
    private fun startImagePicker(max: Int): NAGridImageLoaderActivity {
        (3 downTo 1).forEach { n -> media.add(tmp.newFile("img$n.jpg")) }
        // The photos are added in the order img3, img2, img1, and the grid must reach all 3 before
        // it is laid out.
        return startPicker("image", max, 3)
    }

    @Test
    fun videoPickerShowsThumbnailsAndReturnsThePickedVideo() {
        // trip.mp4 is added without a thumbnail, while talk.mp4 below is given talk_thumb.jpg.
        media.add(tmp.newFile("trip.mp4"))
        media.add(tmp.newFile("talk.mp4"), tmp.newFile("talk_thumb.jpg"))
        val activity = startPicker("video", 10, 2)
        val grid = activity.findViewById<GridView>(R.id.gvImageList)
        // Each ivImage tag carries its thumbnail path. talk lists first with its thumb path, and
        // trip, which has none, carries the string "null".
        val thumbs = (0 until 2).map { grid.getChildAt(it).findViewById<View>(R.id.ivImage).tag }
        assertEquals(listOf(File(tmp.root, "talk_thumb.jpg").path, "null"), thumbs)
        // Child 1 is trip.mp4, so picking it and confirming returns that single path.
        grid.getChildAt(1).findViewById<View>(R.id.ivImage).performClick()
        activity.findViewById<View>(R.id.btnSelectOk).performClick()
        assertEquals(listOf(File(tmp.root, "trip.mp4").path), shadowOf(activity).resultIntent.getStringArrayListExtra("filenames"))
    }

    @Test
    fun imagePickerLimitsSelectionAndReturnsPaths() {
        val activity = startImagePicker(2)
        val grid = activity.findViewById<GridView>(R.id.gvImageList)
        // With a limit of 2, the third click exceeds it and raises an alert, while the selection
        // stays at two.
        for (i in 0 until 3) grid.getChildAt(i).findViewById<View>(R.id.ivImage).performClick()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(alert)
        // The confirm button's label shows the selected count over the limit.
        assertEquals("Select(2/2)", activity.findViewById<Button>(R.id.btnSelectOk).text.toString())
        activity.findViewById<View>(R.id.btnSelectOk).performClick()
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val names = result.resultIntent.getStringArrayListExtra("filenames")!!
        // img1 and img2 are the first two grid cells, which is why they come back. They are
        // compared by file name because the full paths sit under the temporary root.
        assertEquals(listOf("img1.jpg", "img2.jpg"), names.map { File(it).name })
    }

    @Test
    fun imagePickerCancelReturnsNothing() {
        val activity = startImagePicker(10)
        activity.findViewById<View>(R.id.btnSelectCancel).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // Cancel sets RESULT_CANCELED and sets no result intent.
        assertNull(shadowOf(activity).resultIntent)
    }

    /**
     * Builds docs holding b.txt (10 bytes), a.pdf (5), c.txt (1) and the folder sub, then opens
     * the explorer on it through the "dir" extra. The folder is returned too, for assertions on
     * full paths.
     */
    private fun startExplorer(max: Int): Pair<NAFileExplorerActivity, File> {
        val dir = tmp.newFolder("docs")
        File(dir, "b.txt").writeText("0123456789")
        File(dir, "a.pdf").writeText("01234")
        File(dir, "c.txt").writeText("0")
        File(dir, "sub").mkdir()
        val intent = Intent().putExtra("dir", dir.absolutePath).putExtra("maxSelectCount", max)
        val activity = Robolectric.buildActivity(NAFileExplorerActivity::class.java, intent).setup().get()
        return activity to dir
    }

    /**
     * Lays the list out so its rows exist, then reads each row's label. Some tests call it only
     * for that layout step, before clicking rows.
     */
    private fun labels(list: ListView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.label).text.toString() }
    }

    @Test
    fun explorerSortsByNameThenBySizeFromTheSortPopup() {
        val (activity, _) = startExplorer(10)
        val list = activity.findViewById<ListView>(android.R.id.list)
        // The default order puts the folder first, then the files by name.
        assertEquals(listOf("sub", "a.pdf", "b.txt", "c.txt"), labels(list))
        activity.findViewById<View>(R.id.btn_bottom_file_sort).performClick()
        // The popup is read from the application's shadow; its content's first child is the
        // LinearLayout that holds the sort rows.
        val popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow
        // the second row of the sort popup is "Size"
        ((popup.contentView as android.view.ViewGroup).getChildAt(0) as LinearLayout).getChildAt(1).performClick()
        // Sorting by size gives c.txt (1 byte), a.pdf (5), b.txt (10), with the folder still
        // first.
        assertEquals(listOf("sub", "c.txt", "a.pdf", "b.txt"), labels(list))
        activity.findViewById<View>(R.id.btn_bottom_file_sort).performClick()
        ((shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as android.view.ViewGroup).getChildAt(0) as LinearLayout).getChildAt(1).performClick()
        // Choosing Size a second time reverses the whole order, so the files run from largest to
        // smallest and the folder moves to the end.
        assertEquals(listOf("b.txt", "a.pdf", "c.txt", "sub"), labels(list))
    }

    @Test
    fun explorerLimitsSelectionAndReturnsPaths() {
        val (activity, dir) = startExplorer(2)
        val list = activity.findViewById<ListView>(android.R.id.list)
        labels(list)
        // Row 0 is the sub folder, so rows 1 to 3 are a.pdf, b.txt and c.txt, and the third check
        // exceeds the limit of 2.
        for (i in 1..3) list.getChildAt(i).findViewById<CheckBox>(R.id.select_icon).performClick()
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The alert text is upload_error_max_count_over formatted with the limit.
        assertEquals(activity.getString(R.string.upload_error_max_count_over, 2), shadowOf(alert).message.toString())
        assertEquals("Select(2/2)", activity.findViewById<Button>(R.id.btnSelectOk).text.toString())
        activity.findViewById<View>(R.id.btnSelectOk).performClick()
        val names = shadowOf(activity).resultIntent.getStringArrayListExtra("filenames")!!
        // Paths come back full and in list order, so a.pdf comes before b.txt.
        assertEquals(listOf(File(dir, "a.pdf").path, File(dir, "b.txt").path), names)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun explorerCancelClearsSelectionAndBackReturnsNothing() {
        val (activity, dir) = startExplorer(10)
        val list = activity.findViewById<ListView>(android.R.id.list)
        labels(list)
        list.getChildAt(1).findViewById<CheckBox>(R.id.select_icon).performClick()
        // Checking one file shows the bottom attach bar; Cancel hides it again and leaves the
        // screen open.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_bottom_file_attach).visibility)
        activity.findViewById<View>(R.id.btnSelectCancel).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_bottom_file_attach).visibility)
        assertEquals(false, activity.isFinishing)
        // Back is what finishes the screen, with RESULT_CANCELED and no result intent.
        activity.findViewById<View>(R.id.btn_back).performClick()
        assertEquals(true, activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertNull(shadowOf(activity).resultIntent)
    }
}
