/*
 * Downloads a list of files one after another, saving each under its item's folder and reporting
 * progress through a StatusListener. startDownload stores the list, resets the shared index and
 * the static cancel flag, and runs one DownloadTask. Each task fetches the item at currentIndex.
 * Its onPostExecute then marks that item, advances the index and starts the next task, until the
 * list ends. Because each new task is started only from the previous task's onPostExecute, items
 * are handled in list order. Setting the static cancelled flag stops the current item and ends the
 * chain.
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
import java.util.ArrayList;

import kr.co.cyvotec.util.ThreadedAsyncTask;

public class FileDownloadManager {

	/**
	 * Receives every status and cancel callback; it must be set before startDownload, since
	 * onPreExecute calls it straight away.
	 */
	private StatusListener listener;
	private ArrayList<FileDownloadItem> items;
	/**
	 * Position of the item being downloaded; every task hook reads it, and only onPostExecute
	 * advances it.
	 */
	private int currentIndex = 0;
	/**
	 * Static and volatile so a caller on another thread can stop the running download; it is
	 * shared by all instances and reset by startDownload.
	 */
	public static volatile boolean cancelled = false;
	
	public FileDownloadManager(Context mContext) {
			
	}
	
	public void setListener(StatusListener listener) {
		this.listener = listener;		
	}
	
	/**
	 * Compares canonical paths, with a separator appended to the folder. For example, folder
	 * /sd/dl becomes /sd/dl/, so /sd/dl/../x (canonical /sd/x) and /sd/dl2/x are both rejected.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	public void startDownload(ArrayList<FileDownloadItem> items) {
		// For a null or empty list, nothing is started and the listener gets no call.
		if(items == null || items.size() == 0) return;
		this.items = items;
		
		currentIndex = 0; 	//처음 리스트로
		
		cancelled = false;
		
		DownloadTask task = new DownloadTask();
		task.execute(new String[]{"", "", ""});
	}
	
	class DownloadTask extends ThreadedAsyncTask {

		@Override
		protected void onPreExecute() 
		{
		   super.onPreExecute();		
		   // Status 1 announces the start of the item at currentIndex.
		   listener.onStatus(1, currentIndex, 0);
		}
		
		@Override
		protected Object doInBackground(Object... params) 
		{
			String result = null;
			String[] param = (String[])params; 
			
			if (items != null) 
			{				    				
				Log.d("FileDownloadManager" , "----------------------------------------------------------");
			    
				// The index is in range because startDownload rejects empty lists and
				// onPostExecute chains only while currentIndex < size.
				FileDownloadItem item = items.get(currentIndex) ;
				
				String fileUrl = item.fileUrl ; 
				String saveFilePath = item.fileDownloadPath + "/" +  item.fileName ; 				
				String extention = item.extension ;
				
				Log.d("FileDownloadManager" , "<< DownLoadTask fileUrl : " + fileUrl);
				Log.d("FileDownloadManager" ,   "<< DownLoadTask saveFilePath : " +   saveFilePath);
				Log.d("FileDownloadManager" ,   "<< DownLoadTask extention : " +   extention);
				
				// create a File object for the output file
				File outputFile = new File(item.fileDownloadPath );
				
				// now attempt to create the folder if it does not exist
				if (!outputFile.exists()) {
					outputFile.mkdirs();
				}
				  
				InputStream input = null;
				FileOutputStream output = null;
				try {
					// Rejects file names that would escape the download folder before any
					// connection is made; the IOException is then reported as FAIL.
					if (!isInsideFolder(new File(item.fileDownloadPath + "/"), new File(saveFilePath))) {
						throw new IOException("Invalid file name : " + item.fileName);
					}
					URL url = new URL(fileUrl);
					URLConnection connection = url.openConnection();
					connection.connect();
					// Is -1 when the server sends no length, which keeps percent at 0.
					int fileLength = connection.getContentLength();
					// download the file
					input = connection.getInputStream();
					
					output = new FileOutputStream(saveFilePath);
					byte data[] = new byte[4096];
					   
					int count;
					long total = 0; 
					while ((count = input.read(data)) != -1) {
					  total += count;					 

					  // 사용자가 취소한 경우
					  if(cancelled == true) {

						  listener.onCode(currentIndex);

						  result = "CANCEL" ;
						  break;
					  }

					  // publishing the progress....
					  int percent = fileLength > 0 ? (int) ((total * 100) / fileLength) : 0;
					  
					  Log.d("FileDownloadManager" ,  "<< total/count/lenghtOfFile/percent : " + total + "/" + count  + "/" + fileLength + "/" +percent);
					  
					  publishProgress(new String[]{"" + percent});
					  output.write(data, 0, count);
					}					   

					System.gc() ;
					// Keeps the CANCEL set inside the loop; otherwise a completed loop means
					// success.
					if (result == null)
						result = "SUCCESS" ;
				} catch (IOException e ) {					
					e.printStackTrace();
					result = "FAIL" ;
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
				 
			} 
			
			return result; 
		}
		
		@Override	
		protected void onPostExecute(Object param) 
		{
			String result = (String)param;
			
		    super.onPostExecute(result);
		    
		    // A cancelled item is not a success and starts no further task.
		    if("CANCEL".equals(result))
		    {
		    	items.get(currentIndex).downloadSuccess = false ;
		    	return;
		    }
		    
		    // Null only when items was null, so there is no item to mark.
		    if(result == null) 
		    {
		    	listener.onStatus(4, currentIndex, 0);
		    	return;
		    }
		    else 
		    {
			    // Status 2 is sent for every finished item, whether it is SUCCESS or FAIL.
			    listener.onStatus(2, currentIndex, 0);
		    }
		    
		    
		    // Advanced before the chain check, so currentIndex-1 below refers to the item just
		    // processed.
		    currentIndex ++;
			if(result.equals("SUCCESS")) 
			{
				items.get(currentIndex-1).downloadSuccess = true ;
				
				listener.onStatus(3, (currentIndex-1), 100);
			} else {
				items.get(currentIndex-1).downloadSuccess = false ;
			}
			// The last item starts no further task.
			if(currentIndex < items.size()) 
			{
				DownloadTask task = new DownloadTask();
				task.execute(new String[]{"", "", ""});
			}
		}
		
		@Override
		protected void onProgressUpdate(Object... params) { 
		   String[] param = (String[])params;
		   
		   super.onProgressUpdate(param);
		   
		   int percent = Integer.parseInt( param[0]);
		   // Status 0 carries the percent for the current item.
		   listener.onStatus(0, currentIndex, percent);
		}
		
	} 
}
