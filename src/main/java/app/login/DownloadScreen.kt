package app.login

/**
 * The screen behind the transfer progress popup. The popup reports Cancel (or back) as onCancel;
 * the upload screen handles it as cancelUpload and the download screen as onClose, so each name
 * hands on to the next and a screen overrides the one it knows.
 */
interface DownloadScreen {
    fun onCancel() {
        cancelUpload()
    }

    fun cancelUpload() {
        onClose()
    }

    fun onClose() {
    }
}
