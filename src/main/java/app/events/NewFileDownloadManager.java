/*
 * Downloads a single file into its item's folder and reports the start, progress and outcome
 * through a StatusListener. startDownload stores the item, clears the static cancel flag and runs
 * one NewDownloadTask, which streams the URL into the file in 4096-byte chunks. The result string
 * decides the callbacks: SUCCESS sends statuses 2 and 3, null (any caught error or no item) sends
 * onCode(0), and CANCELLED sends nothing more because the loop already sent onCode(0). Errors are
 * written to FileLogger rather than thrown.
 */
package app.events;

import android.content.Context;
import android.util.Log;

import com.cyvotec.gwoneui.filedownload.FileDownloadItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import kr.co.cyvotec.util.ThreadedAsyncTask;

import app.util3.FileLogger;

public class NewFileDownloadManager {

	private StatusListener listener;
	private FileDownloadItem item;
	/**
	 * Static volatile flag shared by all instances; startDownload resets it and the loop polls it
	 * after each chunk is read.
	 */
	public static volatile boolean cancelled = false;
	
	public NewFileDownloadManager(Context mContext) {
			
	}
	
	public void setListener(StatusListener listener) {
		this.listener = listener;		
	}
	
	/**
	 * Compares canonical paths against the folder with a separator appended, so /sd/dl/../x
	 * resolves outside /sd/dl/ and is rejected.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * A null item is accepted; the task then returns null, and onCode(0) is reported.
	 */
	public void startDownload(FileDownloadItem item) {
		this.item = item;
		
		cancelled = false;
		
		NewDownloadTask task = new NewDownloadTask();
		task.execute(new String[]{"", "", ""});
	}
	
	class NewDownloadTask extends ThreadedAsyncTask {

		@Override
		protected void onPreExecute() {
		   super.onPreExecute();		
		   // The index is always 0, since only one item is handled.
		   listener.onStatus(1, 0, 0);
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			String result = null;

			if(item == null) {
				return result;
			}

			Log.d("NewFileDownloadManager" , "----------------------------------------------------------");
		    
			String fileUrl = item.fileUrl ; 
			String saveFilePath = item.fileDownloadPath + "/" +  item.fileName ; 				
			String extention = item.extension ;
	
			Log.d("NewFileDownloadManager" , "<< NewFileDownloadManager fileUrl : " + fileUrl);
			Log.d("NewFileDownloadManager" ,   "<< NewFileDownloadManager saveFilePath : " +   saveFilePath);
			Log.d("NewFileDownloadManager" ,   "<< NewFileDownloadManager extention : " +   extention);
			
			// create a File object for the output file
			File outputFile = new File(item.fileDownloadPath );
			
			// now attempt to create the folder if it does not exist
			if (!outputFile.exists()) {
				outputFile.mkdirs();
			}
			  
			InputStream input = null;
			FileOutputStream output = null;
			try {
				// Checked before the output file is created, so an escaping name writes nothing;
				// the outer catch logs the IOException and result stays null.
				if (!isInsideFolder(new File(item.fileDownloadPath + "/"), new File(saveFilePath))) {
					throw new IOException("Invalid file name : " + item.fileName);
				}
				// Opened before connecting, so a failed connection still leaves an empty file
				// behind.
				output = new FileOutputStream(saveFilePath);
				try {
					URL url = new URL(fileUrl);
					URLConnection connection = url.openConnection();
					connection.connect();
					int fileLength = connection.getContentLength();
					// download the file
					input = connection.getInputStream();
					
					byte data[] = new byte[4096];
					   
					int count;
					long total = 0; 
					while ((count = input.read(data)) != -1) {
						total += count;					 

						// 사용자가 취소한 경우
						if(cancelled == true) {
							listener.onCode(0);
							// Returning from inside the try still runs the finally block, so both
							// streams get closed.
							return "CANCELLED";
						}

						// publishing the progress....
						int percent = fileLength > 0 ? (int) ((total * 100) / fileLength) : 0;

						Log.d("NewFileDownloadManager" ,  "<< total/count/lenghtOfFile/percent : " + total + "/" + count  + "/" + fileLength + "/" +percent);

						publishProgress(new String[]{"" + percent});
						output.write(data, 0, count);
					}

					System.gc();
					result = "SUCCESS";
				} catch (Exception e ) {
					// Network and write errors are logged with code 31 and leave result null.
					FileLogger.writeLog(31, ">>> " + e.toString());
				}
			}catch(Exception ex) {
				FileLogger.writeLog(31, ">>> " + ex.toString());
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			return result; 
		}
		
		@Override	
		protected void onPostExecute(Object param) {
			String result = (String)param;
			
		    super.onPostExecute(result);
		    
		    // Null covers a missing item and every caught error; both are reported through
		    // onCode(0), the same call a cancel makes.
		    if(result == null) {
		    	listener.onCode(0);
		    	return;
		    } else if ("CANCELLED".equals(result)) {
		    	// The cancel code was already sent from the download loop.
		    	return;
		    } else {
			    // Sent in this order: status 2 for finished, then status 3 with 100 for success.
			    listener.onStatus(2, 0, 0);
                listener.onStatus(3, 0, 100);
		    }
		}
		
		@Override
		protected void onProgressUpdate(Object... params) { 
		   String[] param = (String[])params;
		   
		   super.onProgressUpdate(param);
		   
		   int percent = Integer.parseInt( param[0]);
		   listener.onStatus(0, 0, percent);
		}
	} 
}
