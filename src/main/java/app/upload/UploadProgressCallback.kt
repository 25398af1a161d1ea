package app.upload

/**
 * Progress of one file upload: the index of the file in the batch and the percent sent so far.
 */
fun interface UploadProgressCallback {
    fun onUploadProgress(progress: Int, total: Int)
}
