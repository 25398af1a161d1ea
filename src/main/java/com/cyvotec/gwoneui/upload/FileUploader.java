/*
 * Uploads a local file to a server URL as a multipart form post and returns the response text.
 * upload wraps the file in a FileRequestBody whose listener routes each written chunk back into
 * reportProgress, which turns bytes into a percentage and notifies progressCallback when it
 * changes. The request carries the session cookie for the URL, plus module and folder fields from
 * NAProperties. It is sent through the dev-mode client or through a client with 15-second
 * timeouts.
 */
package com.cyvotec.gwoneui.upload;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import app.push.LogoutListener;
import app.upload.UploadProgressCallback;
import app.api.HttpClientFactory;
import app.util.CommonUtils;

import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.datastore.NAProperties;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import app.util3.FileLogger;
import app.util3.SessionCookies;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okhttp3.internal.connection.RealCall;

public class FileUploader {

	private String serverUrl = "";
	UploadProgressCallback progressCallback;
	int progressId = 0;
	/**
	 * A start of -1 lies outside 0..100, so the first report of each upload, even 0%, reaches the
	 * callback; upload resets it every time.
	 */
	int lastPercent = -1;

	public FileUploader(Activity activity, String serverUrl, int progressId) {
		this.serverUrl = serverUrl;
		this.progressId = progressId;
	}

	public static void reportProgress(FileUploader uploader, File file, long total) {
		// The percentage of the file written so far, truncated: 1024 of 4096 bytes gives 0.25 ×
		// 100 = 25, and 4095 of 4096 gives 99.
		int percent = (int) (((float) total / file.length()) * 100.0F);
		if(percent != uploader.lastPercent) {
			uploader.progressCallback.onUploadProgress(uploader.progressId, percent);
		}
		uploader.lastPercent = percent;
	}
	/**
	 * Uploads the file as multipart form data, trying up to three times.
	 *
	 * @param pFile file to upload
	 * @return response body, or null on failure
	 */
	public String upload(File pFile) {
		Uri fileUri = Uri.fromFile(pFile);
		
		String mimeType = null;
		try {
			// The MIME type is looked up from the URL-encoded file Uri. If UTF-8 encoding fails,
			// upload returns null before any request is built.
			mimeType = CommonUtils.getMimeType(URLEncoder.encode(fileUri.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		Log.d("FileUploader", " mimeType: " + mimeType);
		Log.d("FileUploader", " pFile.length(): " + pFile.length());

		lastPercent = -1;
		RequestBody body = new FileRequestBody(pFile, mimeType, new LogoutListener(this, pFile));

		Log.i("FileUploader", " <<< mode: mobileAppsUpload");

		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		// The file part goes out under the file's own name, while mode, moduleName and folderId
		// are plain text fields in the same form.
		builder.addFormDataPart("file", pFile.getName(), body);
		builder.addFormDataPart("mode", "mobileAppsUpload");
		builder.addFormDataPart("moduleName", NAProperties.getUploadFileModuleName());
		builder.addFormDataPart("folderId", NAProperties.getUploadFolderID());


		String cookie = SessionCookies.getCookies(serverUrl);
		Log.i("FileUploader", " cookie set: " + (cookie != null));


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

		// Up to three attempts are made, each with a new call because an OkHttp call can be
		// executed only once. sendOk skips the later attempts after a success, and responseData
		// stays null if all three fail with IOException.
		int sendOk = 0;
		String responseData = null;

		try {
			RealCall call = (RealCall) client.newCall(request);
			responseData = call.execute().body().string();
			sendOk = 1;
		} catch(IOException e) {
			FileLogger.writeLog(31, e.toString());
		}

		if (sendOk == 0) {
			try {
				RealCall call = (RealCall) client.newCall(request);
				responseData = call.execute().body().string();
				sendOk = 1;
			} catch(IOException e) {
				FileLogger.writeLog(31, e.toString());
			}
		}

		if (sendOk == 0) {
			try {
				RealCall call = (RealCall) client.newCall(request);
				responseData = call.execute().body().string();
			} catch(IOException e) {
				FileLogger.writeLog(31, e.toString());
			}
		}

		return responseData;

	}
}
