/*
 * Streams a file as an OkHttp request body and reports the running byte count after each chunk.
 * The length comes from the file on disk, and the media type is parsed from the given MIME string.
 */
package com.cyvotec.gwoneui.upload;

import app.push.LogoutListener;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okhttp3.internal.Util;

public class FileRequestBody extends RequestBody {

	private final File file;
	private final String mimeType;
	private final FileProgressListener progressListener;


	public FileRequestBody(File file, String mimeType, FileProgressListener progressListener) {
		this.file = file;
		this.mimeType = mimeType;
		this.progressListener = progressListener;
	}

	@Override
	public long contentLength() {
		return file.length();
	}

	@Override
	public MediaType contentType() {
		return MediaType.parse(mimeType);
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		Source source = null;
		try {
			source = Okio.source(file);
			long total = 0;
			long read;
			// Reads at most 2048 bytes into the sink's buffer and flushes them, so progress
			// follows the bytes handed on. read returns -1 at end of file.
			while ((read = source.read(sink.getBuffer(), 2048)) != -1) {
				total += read;
				sink.flush();
				// The listener is cast to LogoutListener, and its target and payload are cast to
				// the uploader and the file for reportProgress. FileUploader builds that listener
				// from itself and the file.
				LogoutListener listener = (LogoutListener) this.progressListener;
				FileUploader.reportProgress((FileUploader) listener.target, (File) listener.payload, total);
			}
		} finally {
			if (source != null) {
				Util.closeQuietly(source);
			}
		}
	}

	public interface FileProgressListener {
	}
}
