/*
 * Lets the user pick files or take a photo or video, or receives items shared from another app,
 * then uploads them to the server one at a time while a status view shows name, size, percent and
 * count. onInitialize builds a chooser list, and the row position decides which picker, camera or
 * document intent onItemClick launches. onActivityResult collects the chosen file paths into
 * filePaths or content URIs into uriList, then schedules startUpload. startUpload turns them into
 * the uploadFiles queue and starts a FileUploadThread or UriUploadThread for index 0. Each task's
 * onPostExecute advances the shared uploadIndex and starts the next task, and the joined server
 * replies come back as the "upload_result" extra with RESULT_OK.
 */
package com.cyvotec.gwoneui.upload

import android.app.Activity
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider

import app.api.ResponseInfo2
import config.AppConfig
import app.login.DownloadScreen
import app.login.FileSendRecvStatusView
import app.settings.FidoLoginState
import app.settings.SettingAdapter
import app.upload.FileUploadItem
import app.upload.UploadProgressCallback
import app.util.CommonUtils
import app.util3.CommonUtil
import app.util3.FileLogger
import app.util3.PermissionChecker
import app.util3.ResultXmlParser
import app.util3.SessionManager
import app.util3.SharedDataCollector

import com.honorscredit.groupware.R
import com.cyvotec.framework.activity.fileexplorer.filebrowser.NAFileExplorerActivity
import com.cyvotec.framework.activity.imageloader.NAGridImageLoaderActivity
import com.cyvotec.gwoneui.components.NAViewController
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NAProperties
import com.cyvotec.naonpasslib.fido.FidoLoginInfo

import kr.co.cyvotec.util.ThreadedAsyncTask

import org.json.JSONObject

import java.io.File

/**
 * Screen that handles the close icon in onClick, chooser rows in onItemClick, and the status
 * view's cancel through the DownloadScreen override cancelUpload; onInitialize passes this
 * instance to uploadPopupView.setListener.
 */
class NAFileUploadViewController : NAViewController(), View.OnClickListener, AdapterView.OnItemClickListener, DownloadScreen {
    /**
     * Handed to the base class through the containerId override below.
     */
    private val uploadContainerId = R.id.upload_container
    /**
     * Status view shown with showFragment once an upload begins; each upload task writes the file
     * name, formatted size, percent and "n/total" count into it.
     */
    private var uploadPopupView = FileSendRecvStatusView.newInstance()
    /**
     * Holds the most recent task; onPostExecute replaces it with a new instance for each following
     * file, so cancel(true) reaches the task for the file currently being sent.
     */
    private var uploadTask: ThreadedAsyncTask<String, Int, String>? = null
    /**
     * Index into uploadFiles of the file being sent. It is read by onPreExecute, handed to the
     * uploader in doInBackground, and raised after each success in onPostExecute; reaching
     * uploadFiles.size means every file is done.
     */
    private var uploadIndex = 0
    /**
     * Output file for photo capture, named "<timestamp>.jpg" under ConstDefine.downloadRoot;
     * assigned in onItemClick position 1 before the camera is launched.
     */
    private lateinit var cameraFileBuffer: File

    /**
     * The lateinit views are bound in onInitialize and must not be touched before it runs.
     */
    lateinit var uploadPopupRoot: ConstraintLayout
    lateinit var uploadPopupClose: ImageView
    lateinit var listView: ListView
    lateinit var settingAdapter: SettingAdapter
    /**
     * Chooser rows, using FidoLoginState as a row holder: userId carries the title and statusCode
     * the icon resource. A row's index here is the position onItemClick switches on.
     */
    private val settingItems: ArrayList<FidoLoginState> = ArrayList()

    /**
     * Local file paths from the gallery grid, camera, video picker or file explorer. onItemClick
     * swaps in a new empty list before launching a picker, and onActivityResult appends the
     * returned paths.
     */
    private var filePaths: ArrayList<String> = ArrayList()
    /**
     * Document URIs from the system picker (request 60004); onActivityResult only ever adds to
     * this list.
     */
    private val uriList: ArrayList<Uri> = arrayListOf()
    private var currentPath: String = ""

    /**
     * Collects server replies as text shaped like a JSON array: "[" before the first reply, ","
     * before each later one, and "]" after the last. For replies a and b the result is "[a,b]".
     */
    private val uploadResultBuilder = StringBuilder()
    /**
     * Upload queue. path holds a local file path for FileUploadThread or a URI string for
     * UriUploadThread; extra holds the display name only in the URI case.
     */
    private var uploadFiles = ArrayList<FileUploadItem>()

    companion object {
        // Lives in the companion object, so it is shared by all instances and outlasts any single
        // instance while the process runs; onActivityResult reads it back for requests 2010 and
        // sets it for 2012.
        private var cameraPath: String? = null
    }


    /**
     * Fills uploadFiles from uriList when useUriType is set, otherwise from filePaths, then starts
     * the first upload task. path holds a URI string in the first case and a file path in the
     * second.
     */
    private fun startUpload(useUriType: Boolean) {
        // Hides the chooser so that only the status view shown next is visible.
        uploadPopupRoot.visibility = View.GONE
        showFragment(uploadPopupView)
        
        if (useUriType) {
            FileLogger.writeLog(31, "executeUploadWithUri()")
            
            uploadFiles = ArrayList()
            // A URI whose metadata lookup throws is logged and skipped, so the rest still upload;
            // if every lookup fails, startUriUploads finds an empty queue and closes the screen
            // with a failure toast.
            for (uri in uriList) {
                try {
					FileLogger.writeLog(31, uri.toString())
                    // getMetaData yields a pair whose first value is used as the display name and
                    // whose second as the byte size.
                    val metaData = SharedDataCollector.getMetaData(SharedDataCollector.resolver, uri)
                    val name = metaData.first
                    val size = metaData.second
                    FileLogger.writeLog(31, "name : $name, size : $size")
                    uploadFiles.add(FileUploadItem(uri.toString(), getString(R.string.Upload_Waiting), size, name))
                } catch (e: Exception) {
                    FileLogger.writeLog(31, "$e")
                }
            }
            startUriUploads()
        } else {
            var settingItems: ArrayList<FidoLoginState> = ArrayList()
            uploadFiles = ArrayList()
            
            try {
                currentPath = ""
                val fileCacheItems = filePaths
                FileLogger.writeLog(31, "filename = $fileCacheItems")
                
                var index = 0
                // size is the last valid index, so an empty list gives -1, the guard below is
                // false and nothing is added. With three paths, size is 2 and the loop adds
                // indexes 0, 1 and 2, breaking after 2.
                val size = fileCacheItems.size - 1
                
                if (index <= size) {
                    while (true) {
                        val filePath = fileCacheItems[index]
                        val file = File(filePath)
                        // File.length() returns 0 for a path that does not exist, so a missing
                        // file is queued with size 0 rather than throwing here.
                        uploadFiles.add(FileUploadItem(filePath, getString(R.string.Upload_Waiting), file.length()))
                        FileLogger.writeLog(31, "Add List : $filePath:대기중:${file.length()}")
                        
                        if (index == size) {
                            break
                        }
                        index++
                    }
                }
            } catch (e: Exception) {
                FileLogger.writeLog(31, "$e")
            }
            
            // Only the first path is handed to the task; FileUploadThread.onPostExecute fetches
            // each later path from uploadFiles itself.
            var url = uploadFiles[0].path
            FileLogger.writeLog(31, "==============================================")
            FileLogger.writeLog(31, "============ check URL + $url ")
            FileLogger.writeLog(31, "==============================================")
            
            uploadTask = FileUploadThread()
            uploadTask?.executeTask(url)
            uploadIndex = 0
        }
    }

    /**
     * Posts startUpload 100 ms later on the calling thread's looper, so it runs after the current
     * onActivityResult call has returned.
     */
    private fun startUploadDelayed(useUriType: Boolean = false) {
        Handler().postDelayed({ startUpload(useUriType) }, 100)
    }

    /**
     * Builds one chooser row. Every call in this class passes 12 as itemId, so the rows differ
     * only by title and icon, and onItemClick tells them apart by position.
     */
    private fun addSettingItem(itemId: Int, title: String, imageResId: Int, loginInfo: FidoLoginInfo? = null) {
        val item = FidoLoginState().apply {
            userId = title
            resultCode = itemId
            loggedIn = false
            statusCode = imageResId
            this.loginInfo = loginInfo
        }
        settingItems.add(item)
    }

    /**
     * Called from the status view. cancel(true) stops the current task; a cancelled task's
     * onPostExecute checks isCancelled and does not chain the next file. The caller then receives
     * RESULT_CANCELED.
     */
    override fun cancelUpload() {
        uploadTask?.cancel(true)
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Binds the views, fills the chooser, then checks for a share launch that skips the chooser
     * entirely.
     */
    override fun onInitialize() {
        setContentView(R.layout.content_upload_popup)
        
        uploadPopupRoot = findViewById(R.id.upload_popup_root)
        uploadPopupClose = findViewById(R.id.upload_popup_close)
        listView = findViewById(R.id.upload_popup_listview)
        
        uploadPopupView.setListener(this)
        uploadPopupView.setPendingTitle(getString(R.string.uploading))
        uploadPopupView.setDialogTitle(getString(R.string.uploading))
        
        uploadPopupClose.setOnClickListener(this)
        
        NAProperties.shared
        // In "addr" mode only the photo album and take-photo rows exist, so positions 0 and 1 are
        // the only reachable branches of onItemClick; otherwise all five rows map to positions 0
        // to 4.
        if (NAProperties.uploadFileModuleName == "addr") {
            addSettingItem(12, getString(R.string.upload_photos), R.drawable.ico_pic_album)
            addSettingItem(12, getString(R.string.upload_takephoto), R.drawable.ico_pic_shoot)
        } else {
            addSettingItem(12, getString(R.string.upload_photos), R.drawable.ico_pic_album)
            addSettingItem(12, getString(R.string.upload_takephoto), R.drawable.ico_pic_shoot)
            addSettingItem(12, getString(R.string.upload_videos), R.drawable.ico_mov_album)
            addSettingItem(12, getString(R.string.upload_takevideo), R.drawable.ico_mov_shoot)
            addSettingItem(12, getString(R.string.my_file), R.drawable.ico_file_add)
        }
        
        settingAdapter = SettingAdapter(this, settingItems)
        // The adapter's own item listener and the ListView's listener both point at this class's
        // onItemClick.
        settingAdapter.setItemClickListener(this)
        listView.setAdapter(settingAdapter)
        listView.setOnItemClickListener(this)
        
        val intent = intent
        // A launch with the "share" flag set takes its items from SharedDataCollector and goes
        // straight to the URI upload chain, with the chooser hidden.
        if (intent != null && intent.getBooleanExtra("share", false)) {
            uploadPopupRoot.visibility = View.GONE
            uploadFiles = ArrayList()
            
            try {
                val uriPairs = SharedDataCollector.getInstance().getItems()
                for (pair in uriPairs) {
					FileLogger.writeLog(31, pair.uri.toString())
                    // Each shared item is queued with the same layout as the SAF case: the URI
                    // string as path, its byte size, and its name in extra for UriUploadThread to
                    // display.
                    uploadFiles.add(FileUploadItem(pair.uri.toString(), getString(R.string.Upload_Waiting), pair.byteSize, pair.name))
                }
            } catch (e: Exception) {
                FileLogger.writeLog(31, "$e")
            }
            // The status view is shown only when an upload actually started; on false the screen
            // is already finishing.
            if (startUriUploads())
                showFragment(uploadPopupView)
        }
    }

    /**
     * Starts the first URI upload of uploadFiles. With no file to send, the screen ends as failed
     * and false is returned.
     */
    private fun startUriUploads(): Boolean {
        if (uploadFiles.isEmpty()) {
            Toast.makeText(this, R.string.upload_failed, Toast.LENGTH_SHORT).show()
            finish()
            return false
        }
        
        // The first URI string goes to the task; later ones are read from uploadFiles in
        // UriUploadThread.onPostExecute.
        var url = uploadFiles[0].path
        FileLogger.writeLog(31, "==============================================")
        FileLogger.writeLog(31, "============ check URL + $url ")
        FileLogger.writeLog(31, "==============================================")
        
        uploadTask = UriUploadThread()
        uploadTask?.executeTask(url)
        uploadIndex = 0
        return true
    }

    /**
     * Supplies R.id.upload_container as the container id the base class asks for.
     */
    override val containerId get() = uploadContainerId
    
    /**
     * Every call to finish() in this class, including those after success, failure or cancel,
     * passes through here and gets the fade transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Request codes: 2008 file explorer, 2009 image grid, 2010 photo capture, 2011 video capture,
     * 2012 video picker, 60004 system document picker. Each branch gathers paths or URIs and
     * schedules the upload; a non-empty result schedules it, while an empty one shows the "no file
     * attached" alert.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        FileLogger.writeLog(31, "NAFileUploadViewController onActivityResult requestCode = $requestCode, resultCode = $resultCode\ndata = $data")
        
        // Photo capture is handled before the null check on data because the photo's location
        // comes from cameraPath, not from the returned intent, which can be null when EXTRA_OUTPUT
        // was supplied.
        if (requestCode == 2010) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // From Android N on, the path is queued without checking that the file exists;
                    // below N, a missing file shows the load-failed toast instead of uploading.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // If cameraPath was never set, the result is dropped silently.
                        val path = cameraPath ?: return
                        filePaths.add(path)
                        // Asks the media scanner to index the new photo so that gallery apps can
                        // list it.
                        MediaScannerConnection.scanFile(
                            applicationContext,
                            arrayOf<String?>(path),
                            null,
                            null
                        )
                        startUploadDelayed()
                    } else {
                        val path = cameraPath ?: return
                        
                        if (CommonUtils.fileExists(path)) {
                            filePaths.add(path)
                            MediaScannerConnection.scanFile(applicationContext, arrayOf<String?>(cameraPath), null, null)
                            startUploadDelayed()
                        } else {
                            Toast.makeText(
                                this,
                                getString(R.string.error_loading_image_failed),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    // Showing the toast can itself throw; that second failure is only logged.
                    try {
                        Toast.makeText(
                            this,
                            getString(R.string.error_loading_image_failed),
                            Toast.LENGTH_LONG
                        ).show()
                    } catch (ex: Exception) {
                        FileLogger.writeLog(31, ex.toString())
                    }
                }
            }
            return
        }
        
        // Every remaining request code reads its result from data, so a null intent ends handling
        // here.
        if (data == null) return
        
        when (requestCode) {
            2008 -> {
                try {
                    // The picker returns paths in the "filenames" extra; a missing extra counts as
                    // an empty list. The local name shadows the field, which is why the field is
                    // written as this.filePaths.
                    val filePaths = data.getStringArrayListExtra("filenames") ?: ArrayList()
                    this.filePaths.addAll(filePaths)
                    
                    if (this.filePaths.size == 0) {
                        showNoFileAttachedMessage()
                    } else {
                        startUploadDelayed()
                    }
                } catch (e: Exception) {
                    // ignored
                }
            }
            // Same handling as 2008, except that an exception here shows the load-failed toast
            // instead of being ignored.
            2009 -> {
                try {
                    val filePaths = data.getStringArrayListExtra("filenames") ?: ArrayList()
                    this.filePaths.addAll(filePaths)
                    
                    if (this.filePaths.size == 0) {
                        showNoFileAttachedMessage()
                    } else {
                        startUploadDelayed()
                    }
                } catch (e: Exception) {
                    Toast.makeText(
                        this,
                        getString(R.string.error_loading_image_failed),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            // The recorded video comes back as a content URI, which is turned into a file path
            // through the "_data" column of a managed query.
            2011 -> {
                try {
                    val uri = data.data ?: return
                    val cursor = managedQuery(uri, arrayOf<String?>("_data"), null, null, null)
                    val columnIndex = cursor.getColumnIndexOrThrow("_data")
                    cursor.moveToFirst()
                    // A null column value becomes an empty string, and that empty path is still
                    // queued.
                    var path = cursor.getString(columnIndex) ?: ""
                    
                    filePaths.add(path)
                    startUploadDelayed()
                    
                    // The scan runs right after scheduling, before the delayed startUpload fires
                    // 100 ms later.
                    MediaScannerConnection.scanFile(applicationContext, arrayOf<String?>(path), null, null)
                } catch (e: Exception) {
                    // ignored
                }
            }
            // Reads the picked video's path from the "_data" column; the finally block closes the
            // cursor even when reading fails. A null path leaves nothing queued and starts no
            // upload.
            2012 -> {
                try {
                    val uri = data.data!!
                    val projection = arrayOf<String?>("_data")
                    val cursor = contentResolver.query(uri, projection, null, null, null)!!
                    val path: String? = try {
                        cursor.moveToFirst()
                        cursor.getString(cursor.getColumnIndex(projection[0]))
                    } finally {
                        cursor.close()
                    }
                    
                    // The picked path is also stored in the shared cameraPath.
                    cameraPath = path
                    if (path != null) {
                        filePaths.add(path)
                        
                        if (filePaths.size == 0) {
                            showNoFileAttachedMessage()
                        } else {
                            startUploadDelayed()
                        }
                    }
                } catch (e: Exception) {
                    Toast.makeText(
                        this,
                        getString(R.string.error_loading_image_failed),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            60004 -> {
                FileLogger.writeLog(31, "processSelectFileFromSAF()")
                
                try {
                    val uris = ArrayList<Uri?>()
                    // With multiple selection, the picker reports its items through clipData; a
                    // single pick may come only through data.data.
                    val clipData = data.clipData
                    
                    if (clipData != null) {
                        val itemCount = clipData.itemCount
                        if (itemCount > 0) {
                            // Collects every clip item; with three items the loop reads indexes 0,
                            // 1 and 2 and stops when index reaches 3. Items without a URI add
                            // null, which filterNotNull drops below.
                            var index = 0
                            while (true) {
                                val clipDataItem = clipData.getItemAt(index)
                                uris.add(clipDataItem?.uri)
                                index++
                                if (index >= itemCount) {
                                    break
                                }
                            }
                        }
                    } else {
                        uris.add(data.data)
                    }
                    
                    val list = uris.filterNotNull()
                    uriList.addAll(list)
                    
                    if (uriList.size == 0) {
                        showNoFileAttachedMessage()
                    } else {
                        // Same 100 ms deferral as startUploadDelayed, but with the URI path
                        // selected.
                        Handler().postDelayed({ startUpload(true) }, 100)
                    }
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Back press cancels any running upload and reports RESULT_CANCELED, the same outcome as
     * cancelUpload.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        uploadTask?.cancel(true)
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onClick(view: View) {
        // The close icon is the only view registered with this listener.
        if (view.id == R.id.upload_popup_close) {
            cancelUpload()
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        FileLogger.writeLog(31, "onItemClick() position = $position")
        
        // Positions follow the order of the rows added in onInitialize: 0 photo album, 1 take
        // photo, 2 video album, 3 take video, 4 my files. Each branch goes ahead only when the
        // permission check returns true; otherwise nothing is launched here.
        when (position) {
            0 -> {
                if (PermissionChecker.checkStoragePermission(this)) {
                    filePaths = ArrayList()
                    val intent = Intent(this, NAGridImageLoaderActivity::class.java)
                    intent.putExtra("fileMode", "image")
                    
                    // The image grid allows one selection in "addr" mode and up to ten otherwise,
                    // and returns through request 2009.
                    if (NAProperties.uploadFileModuleName == "addr") {
                        intent.putExtra("maxSelectCount", 1)
                    } else {
                        intent.putExtra("maxSelectCount", 10)
                    }
                    
                    intent.putExtra("langCode", NAProperties.currLanguage.code)
                    startActivityForResult(intent, 2009)
                }
            }
            1 -> {
                if (PermissionChecker.checkCampturePermission(this)) {
                    filePaths = ArrayList()
                    val intent = Intent()
                    val downloadRoot = ConstDefine.downloadRoot
                    val timestamp = CommonUtils.timestamp()
                    
                    cameraFileBuffer = File(downloadRoot, "$timestamp.jpg")
                    intent.action = MediaStore.ACTION_IMAGE_CAPTURE
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val photoUri = FileProvider.getUriForFile(
                            this, "com.honorscredit.groupware.provider", cameraFileBuffer
                        )
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                        // On this branch cameraPath gets the real file path, not the content URI,
                        // so that request 2010 can queue it as a local file.
                        cameraPath = cameraFileBuffer.path
                        startActivityForResult(intent, 2010)
                    } else {
                        val fileUri = Uri.fromFile(cameraFileBuffer)
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                        // Read back in onActivityResult for request 2010.
                        cameraPath = fileUri.path ?: ""
                        FileLogger.writeLog(31, "mFilePath : $cameraPath")
                        startActivityForResult(intent, 2010)
                    }
                }
            }
            2 -> {
                if (PermissionChecker.checkStoragePermission(this)) {
                    filePaths = ArrayList()
                    val intent = Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    )
                    // The result comes back under 2012, whose handler reads the "_data" path of
                    // the chosen item.
                    intent.type = "video/*"
                    startActivityForResult(intent, 2012)
                }
            }
            3 -> {
                if (PermissionChecker.checkCampturePermission(this)) {
                    filePaths = ArrayList()
                    val intent = Intent()
                    // No EXTRA_OUTPUT is set, so the camera app reports the recording's URI in the
                    // result intent, which request 2011 reads.
                    intent.action = "android.media.action.VIDEO_CAPTURE"
                    startActivityForResult(intent, 2011)
                }
            }
            4 -> {
                if (PermissionChecker.checkStoragePermission(this)) {
                    // When the system document picker is supported, it is opened with multiple
                    // selection and the result is handled under 60004 as content URIs. Otherwise
                    // the in-app file explorer returns local paths in "filenames" under 2008.
                    if (AppConfig.isSafSupported()) {
                        FileLogger.writeLog(31, "safButtonDidClick")
                        filePaths = ArrayList()
                        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                        intent.addCategory(Intent.CATEGORY_OPENABLE)
                        intent.type = "*/*"
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        // Assigning flags replaces every flag already set on the intent with this
                        // single one.
                        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        startActivityForResult(intent, 60004)
                    } else {
                        filePaths = ArrayList()
                        val intent = Intent(this, NAFileExplorerActivity::class.java)
                        intent.putExtra("langCode", NAProperties.currLanguage.code)
                        intent.putExtra("maxSelectCount", 10)
                        intent.putExtra("projectHomeDir", ConstDefine.downloadRoot)
                        startActivityForResult(intent, 2008)
                    }
                }
            }
        }
    }

    /**
     * Alert used when a picker returned nothing to upload.
     */
    fun showNoFileAttachedMessage() {
        SessionManager.showAlert(
            this,
            getString(R.string.Information),
            getString(R.string.Upload_NotAttachedFile)
        )
    }

    /**
     * Uploads uploadFiles[uploadIndex] from a local path and, after a successful reply, starts a
     * new instance for the next index, so files go in list order with each one starting only after
     * the previous one has finished.
     */
    inner class FileUploadThread : ThreadedAsyncTask<String, Int, String>() {
        private var fileName = ""
        private var fileSize = ""
        private var progressText = ""

        override fun onPreExecute() {
            val uploadItem = uploadFiles[uploadIndex]
            val filePath = uploadItem.path
            
            // Display name is the text after the last "/": "/sdcard/a/b.jpg" gives "b.jpg". A path
            // without "/" gives lastIndexOf -1, so substring(0) keeps the whole string.
            fileName = if (filePath == null) {
                ""
            } else {
                val lastIndex = filePath.lastIndexOf("/")
                filePath.substring(lastIndex + 1)
            }
            
            // One-based counter; sending the second of three files shows "2/3".
            progressText = "${uploadIndex + 1}/${uploadFiles.size}"
            
            // Computed once per task and reused by each progress update.
            this.fileSize = CommonUtil.formatFileSize(uploadItem.size.toLong())
            uploadPopupView.setFileName(fileName)
            uploadPopupView.setSizeAndPercent(this.fileSize, "(0%)")
            uploadPopupView.setProgress(0)
            uploadPopupView.setCountText(progressText)
        }

        override fun onProgressUpdate(vararg values: Int?) {
            // The uploader's callback publishes the item index first and the percent second; a
            // null value becomes 0.
            val currentIndex = values[0] ?: 0
            val progress = values[1] ?: 0
            
            uploadFiles[currentIndex].perDownload = progress
            uploadPopupView.setFileName(fileName)
            uploadPopupView.setSizeAndPercent(fileSize, "($progress%)")
            uploadPopupView.setProgress(progress)
            uploadPopupView.setCountText(progressText)
        }

        override fun doInBackground(vararg params: String): String? {
            val file = File(params[0])
            // Endpoint is ConstDefine.mobileDomain followed by ConstDefine.GW_URL_FILE_UPLOAD.
            val url = String.format(
                "%s" + ConstDefine.GW_URL_FILE_UPLOAD,
                ConstDefine.mobileDomain
            )
            
            FileLogger.writeLog(31, "FileUploadThread  :: sURL $url")
            
            // The index passed here is the one the progress callback later reports, so
            // onProgressUpdate writes its percent to the matching queue item.
            val fileUploader = FileUploader(this@NAFileUploadViewController, url, uploadIndex)
            fileUploader.progressCallback = UploadProgressCallback { index, progress -> publishProgress(index, progress) }
            
            // A null return from the uploader is handled as a failed upload in onPostExecute.
            return fileUploader.upload(file)
        }

        /**
         * Four outcomes: a cancelled task only logs; a null reply shows a toast and finishes; a
         * resultCode other than "00" counts as "FAIL", marks the item as an error, toasts the
         * server message and finishes; otherwise the reply's resultMsg is recorded and the chain
         * moves on.
         */
        override fun onPostExecute(result: String?) {
            val resultStr = result
            
            FileLogger.writeLog(31, "result = $resultStr")
            
            if (isCancelled) {
                FileLogger.writeLog(31, "FileUploadThread Cancelled")
            } else {
                if (resultStr == null) {
                    Toast.makeText(this@NAFileUploadViewController, R.string.upload_failed, Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    val responseInfo = ResponseInfo2()
                    ResultXmlParser.parseResult(resultStr, responseInfo)
                    
                    val responseMsg = if (responseInfo.resultCode == "00") {
                        responseInfo.resultMsg
                    } else {
                        "FAIL"
                    }
                    
                    if (responseMsg == "FAIL") {
                        // A failure without a server message falls back to the generic
                        // upload_failed text.
                        if (TextUtils.isEmpty(responseInfo.resultMsg)) {
                            responseInfo.resultMsg = getString(R.string.upload_failed)
                        }
                        uploadFiles[uploadIndex].state = getString(R.string.Upload_Error)
                        Toast.makeText(this@NAFileUploadViewController, responseInfo.resultMsg, Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        uploadFiles[uploadIndex].state = getString(R.string.Upload_SendComplete)
                        
                        // With two files replying a then b, the builder holds "[a" after the first
                        // and "[a,b" after the second, and the completion branch adds "]".
                        if (uploadIndex == 0) {
                            uploadResultBuilder.append("[$responseMsg")
                        } else {
                            uploadResultBuilder.append(",$responseMsg")
                        }
                        
                        // Once the increment makes uploadIndex equal the queue size, the last file
                        // has succeeded.
                        uploadIndex++
                        
                        if (uploadIndex == uploadFiles.size) {
                            FileLogger.writeLog(31, "==============================================")
                            FileLogger.writeLog(31, "============ UpLoad Complete   ===============")
                            FileLogger.writeLog(31, "==============================================")
                            uploadResultBuilder.append("]")
                            FileLogger.writeLog(31, "handleMessage Const.MSG.nowNum==arItem.size() $uploadResultBuilder")
                            
                            // The joined replies are handed to the caller in the "upload_result"
                            // extra.
                            val resultIntent = Intent()
                            resultIntent.putExtra("upload_result", uploadResultBuilder.toString())
                            setResult(Activity.RESULT_OK, resultIntent)
                            finish()
                        } else {
                            // The next item's path goes to a new task, since each instance sends a
                            // single file.
                            val nextPath = uploadFiles[uploadIndex].path
                            uploadTask = FileUploadThread()
                            uploadTask?.executeTask(nextPath)
                        }
                    }
                }
            }
        }
    }

    /**
     * Same sequence as FileUploadThread, for items whose path is a content URI string.
     */
    inner class UriUploadThread : ThreadedAsyncTask<String, Int, String>() {
        private var fileName = ""
        private var fileSize = ""
        private var progressText = ""

        override fun onPreExecute() {
            val uploadItem = uploadFiles[uploadIndex]
            // Display name comes from extra, filled from the URI's metadata or from the shared
            // item, because a URI string has no reliable file name.
            fileName = uploadItem.extra
            progressText = "${uploadIndex + 1}/${uploadFiles.size}"
            
            this.fileSize = CommonUtil.formatFileSize(uploadItem.size.toLong())
            uploadPopupView.setFileName(fileName)
            uploadPopupView.setSizeAndPercent(this.fileSize, "(0%)")
            uploadPopupView.setProgress(0)
            uploadPopupView.setCountText(progressText)
        }

        override fun onProgressUpdate(vararg values: Int?) {
            val currentIndex = values[0] ?: 0
            val progress = values[1] ?: 0
            
            uploadFiles[currentIndex].perDownload = progress
            uploadPopupView.setFileName(fileName)
            uploadPopupView.setSizeAndPercent(fileSize, "($progress%)")
            uploadPopupView.setProgress(progress)
            uploadPopupView.setCountText(progressText)
        }

        override fun doInBackground(vararg params: String): String? {
            val url = params[0]
            val fileUrl = String.format(
                "%s" + ConstDefine.GW_URL_FILE_UPLOAD,
                ConstDefine.mobileDomain
            )
            
            FileLogger.writeLog(31, "UriUploadThread  :: sURL $fileUrl")
            
            val uriFileUploader = UriFileUploader(this@NAFileUploadViewController, fileUrl, uploadIndex)
            uriFileUploader.progressCallback = UploadProgressCallback { index, progress -> publishProgress(index, progress) }
            
            // params[0] is the URI string stored in path by the URI-based path, parsed back to a
            // Uri for reading through the content resolver.
            return uriFileUploader.uploadFromUri(Uri.parse(url))
        }

        override fun onPostExecute(result: String?) {
            val resultStr = result
            
            if (isCancelled) {
                FileLogger.writeLog(31, "UriUploadThread Cancelled")
            } else {
                if (resultStr == null) {
                    Toast.makeText(this@NAFileUploadViewController, R.string.upload_failed, Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    val responseInfo = ResponseInfo2()
                    ResultXmlParser.parseResult(resultStr, responseInfo)
                    
                    val responseMsg = if (responseInfo.resultCode == "00") {
                        responseInfo.resultMsg
                    } else {
                        "FAIL"
                    }
                    
                    if (responseMsg == "FAIL") {
                        if (TextUtils.isEmpty(responseInfo.resultMsg)) {
                            responseInfo.resultMsg = getString(R.string.upload_failed)
                        }
                        uploadFiles[uploadIndex].state = getString(R.string.Upload_Error)
                        Toast.makeText(this@NAFileUploadViewController, responseInfo.resultMsg, Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        // On a "00" reply, resultMsg is parsed as JSON. If parsing fails, the
                        // error is logged and the empty object is kept, so "{}" is appended for
                        // that file and the chain still continues.
                        var jsonResult = JSONObject()
                        
                        try {
                            jsonResult = JSONObject(responseMsg)
                            FileLogger.writeLog(31, "return = \n$jsonResult")
                        } catch (e: Exception) {
                            FileLogger.writeLog(31, e.toString())
                        }
                        
                        uploadFiles[uploadIndex].state = getString(R.string.Upload_SendComplete)
                        
                        if (uploadIndex == 0) {
                            // The parsed object is appended through its toString form, so two
                            // replies end up as "[{...},{...}]" once the completion branch adds
                            // "]".
                            uploadResultBuilder.append("[$jsonResult")
                        } else {
                            uploadResultBuilder.append(",$jsonResult")
                        }
                        
                        uploadIndex++
                        
                        if (uploadIndex == uploadFiles.size) {
                            FileLogger.writeLog(31, "==============================================")
                            FileLogger.writeLog(31, "============ UpLoad Complete   ===============")
                            FileLogger.writeLog(31, "==============================================")
                            uploadResultBuilder.append("]")
                            FileLogger.writeLog(31, "mUploadFileInfoList = $uploadResultBuilder")
                            
                            val resultIntent = Intent()
                            resultIntent.putExtra("upload_result", uploadResultBuilder.toString())
                            setResult(Activity.RESULT_OK, resultIntent)
                            finish()
                        } else {
                            // The next queued URI string goes to a new UriUploadThread, mirroring
                            // the file-path chain.
                            val nextUri = uploadFiles[uploadIndex].path
                            uploadTask = UriUploadThread()
                            uploadTask?.executeTask(nextUri)
                        }
                    }
                }
            }
        }
    }
}
