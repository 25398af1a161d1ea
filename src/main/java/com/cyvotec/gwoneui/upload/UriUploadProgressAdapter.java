/*
 * Converts bytes written into a percentage of totalSize, so 512 of 2048 gives 25. It calls the
 * uploader's progressCallback only when that value differs from lastPercent, then stores it.
 */
package com.cyvotec.gwoneui.upload;


public final class UriUploadProgressAdapter implements UriRequestBody.UriProgressListener {
	public final UriFileUploader uploader;
	public final long totalSize;

	public final void onProgress(long total) {
		UriFileUploader uploader = this.uploader;
		int percent = (int) (((float) total / this.totalSize) * 100.0F);
		if (percent != uploader.lastPercent) {
			uploader.progressCallback.onUploadProgress(uploader.progressId, percent);
		}
		uploader.lastPercent = percent;
	}

	public UriUploadProgressAdapter(UriFileUploader uploader, long totalSize) {
		this.uploader = uploader;
		this.totalSize = totalSize;
	}
}
