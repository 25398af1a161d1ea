/*
 * Downloads a list of FileRecord entries over HTTP with OkHttp, one at a time, writing each into
 * its downloadPath folder under a decoded file name. startDownload resets the shared index and
 * cancel flag and starts a DownloadTask. The pre-execute hook resolves the target path, the
 * background step fetches and writes the body, and progress updates go to the listener and the
 * optional dialog. The post-execute hook reports the item's outcome and starts a new task for the
 * next index. The listener is called without a null check, so setListener must come before
 * startDownload.
 */
package download;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Objects;

import kr.co.cyvotec.util.ThreadedAsyncTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the items one at a time: each finished task starts the next one from onPostExecute;
 * a failed item is reported (state 4) and the next one still starts, and a cancel stops the chain.
 */
public class FileDownloadManager {
    private ArrayList<FileRecord> items;
    
    private DownloadListener2 listener;
    /**
     * Static, so one flag is shared by every manager instance; the write loop polls it, and
     * startDownload clears it.
     */
    public static volatile boolean cancelled = false;
    String cookie;
    ProgressDialog progressDialog = null;
    /**
     * Index of the item the running task handles; only onPostExecute advances it, after the item's
     * result is reported.
     */
    private int currentIndex = 0;
    private boolean showProgress = true;


	public boolean isShowProgress() {
		return showProgress;
	}

	public void setListener(DownloadListener2 listener) {
		this.listener = listener;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}
	
	String userAgent;
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * The 0–100 dialog range matches the percent values that doInBackground publishes.
	 */
	public FileDownloadManager(Context context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("downloading...");
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startDownload(ArrayList<FileRecord> item){
		if (isShowProgress()) {
			progressDialog.setProgress(0);
		}
    	items = item;
        currentIndex = 0;
		cancelled = false;
		// doInBackground ignores these parameters; each task reads its item through currentIndex
		// instead.
		new DownloadTask().execute(new String[]{"", "", ""});
    }
    
    
	class DownloadTask extends ThreadedAsyncTask {

		String fileName = null;
		String fileUrl = null;
		String saveFilePath = null;
		String extension = null;
		FileRecord item = null;
		
		/**
		 * The existing file's length and type are captured before the download, for the
		 * skip-if-same-size check in doInBackground.
		 */
		long existingLength = 0;
		boolean  fileIsFile=false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// 1: 다운로드 시작
			listener.onStateChanged(1, currentIndex, 0);
			
			if (isShowProgress()) {
				progressDialog.show();
			}
			
			item = items.get(currentIndex);
			
			try {
				// Takes the name's bytes as ISO-8859-1 and reads them again as UTF-8, which
				// restores a UTF-8 name that had been read as Latin-1.
				fileName = new String(item.fileName.getBytes("ISO-8859-1"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// If the re-decoded name contains '?', the original name is encoded and decoded with
			// the platform default charset instead.
			if(fileName.contains("?")){
				 try {
					fileName = new String(item.fileName.getBytes());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			fileUrl = item.filePath;
			// item.downloadPath is the folder and the decoded name is the file inside it.
			saveFilePath = item.downloadPath + "/"+ fileName;
			// The fileSize value is kept here under the name extension and is only logged.
			extension = item.fileSize;
			
			Log.d("FileDownloadManager", "<< DownLoadTask fileUrl : " + fileUrl);
			Log.d("FileDownloadManager", "<< DownLoadTask saveFilePath : " + saveFilePath);
			Log.d("FileDownloadManager", "<< DownLoadTask extention : " + extension);

			// 저장 폴더가 없으면 만든다
			File folder = new File(item.downloadPath);  
			if (!folder.exists()){  
 				folder.mkdirs();  
			}
			
			File file = new File(saveFilePath);
			
			// length() gives 0 for a missing file, so fileIsFile is needed to tell an empty file
			// from no file.
			existingLength = file.length();
			fileIsFile = file.isFile();
			
			Log.d("FileDownloadManager", "<< file.getName(): " + file.getName());
			Log.d("FileDownloadManager", "<< file.length(): " + file.length());
			Log.d("FileDownloadManager", "<< file.exists(): " + file.exists());
			Log.d("FileDownloadManager", "<< file.isFile(): " + file.isFile());
			Log.d("FileDownloadManager", "<< file.getTotalSpace(): " + file.getTotalSpace());
			Log.d("FileDownloadManager", "<< file.getUsableSpace(): " + file.getUsableSpace());
			Log.d("FileDownloadManager", "<< file.getFreeSpace(): " + file.getFreeSpace());
		}

		@Override
		protected String doInBackground(Object... params) {
			String res = "Fail";
			// A null result is reported as a failure (state 4) in onPostExecute, and the chain
			// goes on.
			if (items == null) {
				return null;
			}
			
			Log.d("FileDownloadManager", "----------------------------------------------------------");

			InputStream is = null;
			OkHttpClient client;
			Request.Builder builder;
			Response response;
			Request request;
			FileOutputStream fos = null;

			try {
				// Rejects names such as "../x" whose resolved path leaves the download folder.
				if (!isInsideFolder(new File(item.downloadPath + "/"), new File(saveFilePath))) {
					Log.d("FileDownloadManager", "<< invalid file name : " + fileName);
					return null;
				}

				client = new OkHttpClient();
				builder = new Request.Builder();
				builder.url(fileUrl);
				builder.addHeader("Accept", "*/*");
				if (!TextUtils.isEmpty(userAgent)) {
					builder.addHeader("User-Agent", userAgent);
				} else {
					builder.addHeader("User-Agent", "mobileApps/android");
				}
				builder.addHeader("Connection", "keep-alive");
				builder.addHeader("Cache-Control", "no-cache");
				builder.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

				builder.addHeader("Cookie", cookie);

				request = builder.build();
				response = client.newCall(request).execute();
				// A non-2xx reply closes the body and returns "Fail".
				if (!response.isSuccessful()) {
					Log.d("FileDownloadManager", "<< response code : " + response.code());
					response.body().close();
					return res;
				}
				
				is = new BufferedInputStream(response.body().byteStream());

				long contentLength = response.body().contentLength();
				Log.d("FileDownloadManager", "<< contentLength : " + contentLength);
				if (contentLength == -1) {
					// 일부 WAS에서는 -1 Return 주는 경우가 있다. (Content-Length
					// 수신 불가)
					// 아래와 같이 custom Header를 이용해야 한다.
					String totalfileSize = response.header("DownloadFile-Length");
					Log.d("FileDownloadManager", "<< DownloadFile-Length : "+ totalfileSize);
					if (totalfileSize != null) {
						// A non-numeric header value throws NumberFormatException, which the
						// generic catch turns into a null result.
						contentLength = Long.valueOf(totalfileSize);
						Log.d("FileDownloadManager", "<< contentLength : "+ contentLength);
					}
				}
				
				// 같은 크기의 파일이 이미 있으면 다시 받지 않는다
				if(fileIsFile) {
					// If the length is still -1, it can never equal a file length, so the file is
					// always fetched again.
					if (existingLength == contentLength) {
						publishProgress(new String[]{String.valueOf(100)});
						return "Success";
					}
				}

				// Opening without append truncates any existing file, so a partial file is
				// downloaded again from the start.
				fos = new FileOutputStream(saveFilePath);

				long total = 0;
				final byte buff[] = new byte[4096];

				int percent = -1;
				int prevPercent = -1;

				while (true) {
					final int count = is.read(buff);
					if (count == -1)
						break;
					total += count;

					// The check runs after a read but before its write, so the chunk just read is
					// dropped; res still becomes "Success", but onPostExecute returns early on
					// cancel.
					if (cancelled == true) {
						listener.onItemDone(currentIndex);
						break;
					}

					// Worked example: with 2048 of 8192 bytes read, 2048*100/8192 = 25. The
					// multiplication is done in long, and an unknown length gives 0.
					percent = contentLength > 0 ? (int) ((total * 100) / contentLength) : 0; // 다운로드 퍼센트
					// Publishing only when the percent changes limits the listener to about 101
					// updates per file.
					if (prevPercent != percent) {
						Log.d("FileDownloadManager", "<< total/count/contentLength/percent : " + total + "/" + count + "/" + contentLength + "/" + percent);
						publishProgress(new String[]{String.valueOf(percent)});
					}

					prevPercent = percent;
					fos.write(buff, 0, count);
				}

				res = "Success";
				System.gc();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}

					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return res;
		}

		/**
		 * Canonical paths resolve ".." and symbolic links. The trailing separator keeps a folder
		 * "/a/b" from matching "/a/bc/f".
		 */
		private boolean isInsideFolder(File folder, File file) throws IOException {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// publishProgress is always given a one-element String[] holding the percent.
			String[] progress = (String[]) values;
			super.onProgressUpdate(progress);
			int val = Integer.parseInt(progress[0]);
			
			// 0: 다운로드 중
			listener.onStateChanged(0, currentIndex, val);
			
			if (isShowProgress()) {
				progressDialog.setProgress(val);
			}
		}

		@Override
		protected void onPostExecute(Object o) {
			// The result is "Success", "Fail" or null; anything other than "Success" counts as a
			// failure.
			String result = (String) o;
			super.onPostExecute(result);
			
			if (isShowProgress()) {
				progressDialog.dismiss();
			}
			
			// A cancelled download stops the chain; the screen has already closed.
			if (cancelled) {
				return;
			}
			if (!"Success".equals(result)) {
				// 4: 실패
				listener.onStateChanged(4, currentIndex, 0);
			} else {
				// 2: 한 파일 완료
				listener.onStateChanged(2, currentIndex, 0);
			}
			{
				// A failed item is reported and the next one still downloads.
				currentIndex++;
			
				// At the end, state 3 carries currentIndex equal to items.size() and progress 100.
				if (currentIndex >= items.size()) {
					// 끝
					listener.onStateChanged(3, currentIndex, 100);
				} else {
					if ("Success".equals(result)) {
						Objects.requireNonNull(items.get(currentIndex));
					} else {
						Objects.requireNonNull(items.get(currentIndex));
					}
					
					// 다음 거 다운 받기
					new DownloadTask().execute(new String[]{"", "", ""});
				}
			}
		}
	}
}
