/*
 * Uploads content identified by a Uri, read through the activity's ContentResolver, as a multipart
 * form post and returns the response text. The name and size come from SharedDataCollector
 * metadata. The body is a UriRequestBody that reports bytes to a UriUploadProgressAdapter, which
 * updates lastPercent and calls progressCallback on this instance. The form fields, headers,
 * client choice and three-attempt retry follow the same steps as the file-based uploader.
 */
package com.cyvotec.gwoneui.upload;

import android.app.Activity;
import android.net.Uri;

import app.api.HttpClientFactory;
import app.upload.UploadProgressCallback;
import app.util.CommonUtils;

import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.datastore.NAProperties;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;


import app.util3.FileLogger;
import app.util3.SessionCookies;
import app.util3.SharedDataCollector;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okhttp3.internal.connection.RealCall;

public class UriFileUploader {

	private String serverUrl = "";
	UploadProgressCallback progressCallback;
	/**
	 * Supplies the ContentResolver for the metadata and is also passed as the Context from which
	 * the body opens the stream.
	 */
	Activity activity;
	int progressId = 0;
	/**
	 * Starting below 0 means the first progress report, even 0%, differs and is sent;
	 * uploadFromUri resets it on each upload.
	 */
	int lastPercent = -1;

	public UriFileUploader(Activity activity, String serverUrl, int progressId) {
		this.activity = activity;
		this.serverUrl = serverUrl;
		this.progressId = progressId;
	}

	public String uploadFromUri(Uri uri) {
		FileLogger.writeLog(31," sendFileByOkHttp3()");
		FileLogger.writeLog(31,">>> uri = " + uri);

		// The first value is the display name used for the file part, and the second is the byte
		// size used as the body's length and as the base for percentages.
		kotlin.Pair<String, Long> meta = SharedDataCollector.getMetaData(activity.getContentResolver(), uri);
		String fileName = meta.getFirst();
		long size = meta.getSecond();
		String mimeType = null;
		try {
			mimeType = CommonUtils.getMimeType(URLEncoder.encode(uri.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		FileLogger.writeLog(31," mimeType: " + mimeType);
		FileLogger.writeLog(31," pFile.length(): " + size);

		lastPercent = -1;
		// The same size goes to both the body and the adapter, so contentLength and the
		// percentages agree; each upload gets a fresh body and adapter.
		RequestBody body = new UriRequestBody(activity, uri, size, mimeType,new UriUploadProgressAdapter(this, size));
		FileLogger.writeLog(31," <<< getUploadFileModuleName : " + NAProperties.getUploadFileModuleName());
		FileLogger.writeLog(31," <<< getUploadFolderID: " + NAProperties.getUploadFolderID());

		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("file", fileName, body);
		builder.addFormDataPart("mode", "mobileAppsUpload");
		builder.addFormDataPart("moduleName", NAProperties.getUploadFileModuleName());
		builder.addFormDataPart("folderId", NAProperties.getUploadFolderID());

		String cookie = SessionCookies.getCookies(serverUrl);
		FileLogger.writeLog(31," cookie set: " + (cookie != null));

		Request.Builder rBuilder = new Request.Builder();
		rBuilder.url(serverUrl);
		rBuilder.post(builder.build());

		rBuilder.addHeader("Accept", "*/*");
		rBuilder.addHeader("Connection", "keep-alive");
		rBuilder.addHeader("Cache-Control", "no-cache");
		rBuilder.addHeader("Cookie", cookie);
		rBuilder.addHeader("User-Agent", ConstDefine.getWebviewUserAgent());

		Request request = rBuilder.build();

		OkHttpClient client;
		if (NAProperties.isDevMode()) {
			client = HttpClientFactory.createHttpClient();
		} else {
			OkHttpClient.Builder cBuilder = new OkHttpClient.Builder();
			cBuilder.connectTimeout(15, TimeUnit.SECONDS);
			cBuilder.readTimeout(15, TimeUnit.SECONDS);
			cBuilder.writeTimeout(15, TimeUnit.SECONDS);

			client = new OkHttpClient(cBuilder);
		}

		// Three attempts are made, each with a new call because an OkHttp call executes only once.
		// null is returned if all of them fail with IOException.
		int sendOk = 0;
		String responseData = null;

		try {
			RealCall call = (RealCall) client.newCall(request);
			responseData = call.execute().body().string();
			sendOk = 1;
		} catch (IOException e) {
			FileLogger.writeLog(31, e.toString());
		}

		if (sendOk == 0) {
			try {
				RealCall call = (RealCall) client.newCall(request);
				responseData = call.execute().body().string();
				sendOk = 1;
			} catch (IOException e) {
				FileLogger.writeLog(31, e.toString());
			}
		}

		if (sendOk == 0) {
			try {
				RealCall call = (RealCall) client.newCall(request);
				responseData = call.execute().body().string();
			} catch (IOException e) {
				FileLogger.writeLog(31, e.toString());
			}
		}

		return responseData;
	}
}
