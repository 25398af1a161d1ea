/*
 * Streams the content behind a Uri as an OkHttp request body. The content is opened from the
 * ContentResolver each time writeTo runs, and the running byte count goes to the progress adapter
 * after each chunk. The declared length is the size the caller gives, not one measured here.
 */
package com.cyvotec.gwoneui.upload;

import android.content.Context;
import android.net.Uri;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okhttp3.internal.Util;

import app.util3.FileLogger;

public class UriRequestBody extends RequestBody {
	private final UriProgressListener progressListener;
	private final String mimeType;
	private final Context context;
	private final Uri uri;
	private long size;


	public UriRequestBody(Context context, Uri uri, long size, String mimeType, UriProgressListener progressListener) {
		this.context = context;
		this.uri = uri;
		this.size = size;
		this.mimeType = mimeType;
		this.progressListener = progressListener;
		FileLogger.writeLog(31, "size = " + size);
	}

	@Override
	public long contentLength() {
		return size;
	}

	@Override
	public MediaType contentType() {
		return MediaType.parse(mimeType);
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		FileLogger.writeLog(31, "writeTo()");

		Source source = null;
		try {
			// A null stream is logged and then turned into a NullPointerException by
			// requireNonNull, which the catch below wraps in an IOException.
			InputStream inputStream = context.getContentResolver().openInputStream(uri);
			if(inputStream == null) {
				FileLogger.writeLog(31, "inputStream == null");
			}
			Objects.requireNonNull(inputStream);
			source = Okio.source(inputStream);


			long total = 0;
			long read;
			// Chunks of at most 2048 bytes are flushed one at a time so progress tracks the bytes
			// sent, and the listener is cast to UriUploadProgressAdapter to call onProgress.
			while ((read = source.read(sink.getBuffer(), 2048)) != -1) {
				total += read;
				sink.flush();
				((UriUploadProgressAdapter) progressListener).onProgress(total);
			}
		} catch (Exception ex) {
			// Any failure is logged and rethrown as an IOException, so the request fails with the real cause.
			FileLogger.writeLog(31, ">>>>  " + ex.toString());
			throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
		} finally {
			if (source != null) {
				Util.closeQuietly(source);
			}
		}
	}

	public interface UriProgressListener {
	}
}
