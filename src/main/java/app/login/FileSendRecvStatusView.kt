/*
 * Fragment that shows the status of a file transfer: a title, file name, progress bar, size,
 * percentage, count and a cancel control. onCreateView binds each widget to a nullable field, and
 * every setter writes through a safe call, so a value set before the view is created is silently
 * dropped. The title is the one exception: setPendingTitle stores it, and onActivityReady applies
 * it later. The cancel control and the back button both go to the listener's onCancel. newInstance
 * builds the fragment's arguments, with its view tag, status and fade-in transition.
 */
package app.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import app.message.BundleFactory
import app.navigation.BaseViewFragment
import com.honorscredit.groupware.R
import com.cyvotec.gwoneui.datastore.DispStatus
import com.cyvotec.gwoneui.datastore.NATransition

class FileSendRecvStatusView : BaseViewFragment(), View.OnClickListener {
    private var titleView: TextView? = null
    private var fileNameView: TextView? = null
    private var progressBar: ProgressBar? = null
    private var sizeView: TextView? = null
    private var percentView: TextView? = null
    private var countView: TextView? = null
    private var cancelView: TextView? = null

    private var listener: DownloadScreen? = null

    private var pendingTitle: String = ""

    override fun onActivityReady() {
        blockTouch()

        cancelView?.setOnClickListener(this)

        // Apply a title that was set before the view was ready.
        if (pendingTitle.isNotEmpty()) {
            setDialogTitle(pendingTitle)
        }
    }

    /**
     * Back works the same as the cancel control. If no listener has been set, nothing happens.
     */
    override fun onBackPressed() {
        listener?.onCancel()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.content_file_send_recv_status, container, false)

        titleView = view.findViewById(R.id.upload_download_popup_title)
        fileNameView = view.findViewById(R.id.upload_download_popup_file)
        progressBar = view.findViewById(R.id.upload_download_popup_progressbar)
        sizeView = view.findViewById(R.id.upload_download_popup_size)
        percentView = view.findViewById(R.id.upload_download_popup_percentage)
        countView = view.findViewById(R.id.upload_download_popup_count)
        cancelView = view.findViewById(R.id.upload_download_popup_cancel)

        return view
    }

    fun setListener(downloadScreen: DownloadScreen?) {
        listener = downloadScreen
    }

    fun setFileName(name: String) {
        fileNameView?.text = name
    }

    fun setSizeAndPercent(fileSize: String, percentage: String) {
        sizeView?.text = fileSize
        percentView?.text = percentage
    }

    fun setCountText(message: String) {
        countView?.text = message
    }

    fun setProgress(i: Int) {
        progressBar?.progress = i
    }

    /**
     * This only stores the title. onActivityReady shows it if it is non-empty, so an empty title
     * leaves the title view unchanged.
     */
    fun setPendingTitle(title: String) {
        pendingTitle = title
    }

    /**
     * This writes the title straight away. It has no effect if onCreateView has not yet bound
     * titleView.
     */
    fun setDialogTitle(title: String) {
        titleView?.text = title
    }

    /**
     * Only the cancel control's id is handled. A click from any other view is ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.upload_download_popup_cancel -> {
                listener?.onCancel()
            }

            else -> {}
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): FileSendRecvStatusView {
            // Status and transition are stored as the names of their enum constants, not as the
            // enum values.
            val bundle = BundleFactory.createBundle("viewTag", "NAFileSendRecvStatusView")

            bundle.putString("status", DispStatus.file_send_recv_status.name)
            bundle.putString("transition", NATransition.fadeIn.name)

            return FileSendRecvStatusView().apply {
                this.arguments = bundle
            }
        }
    }
}
