/*
 * Runs a one-shot contacts backup screen that either imports the phone's contacts into the
 * groupware server or exports groupware contacts onto the phone, chosen by the
 * CONTACTS_REQUEST_MODE extra. ContactsLoadTask reads the phone's contacts off the UI thread, then
 * posts a sync request under HTTP task id 1003 for import or 1001 for export. Replies come back as
 * broadcasts to three ActionReceivers. Each receiver hands its code, error text and JSON to a
 * ThreadedAsyncTask that updates ContactManager, shows a status line and finishes the activity.
 * Export takes two steps: a non-empty sync state triggers a second upload under id 1002, and that
 * upload's reply ends the flow.
 */
package com.cyvotec.framework.contacts;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import broadcast.ActionReceiver;
import broadcast.BroadcastEvent;
import broadcast.BroadcastRegistry;
import contactsync.ContactsSyncRequest;
import contactsync.ContactsUploadRequest;
import contactsync.ExportInfoResponseHandler;
import contactsync.ExportResponseHandler;
import contactsync.ImportResponseHandler;
import app.http.HttpParam;
import app.http.HttpTaskManager;
import service.ServiceContext;

import com.honorscredit.groupware.R;
import com.cyvotec.framework.activity.NABaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.cyvotec.util.ThreadedAsyncTask;

public class NAContactsBackupActivity extends NABaseActivity {
	TextView statusText;
	LinearLayout statusBody;
    
	/**
	 * Selects the flow, either "REQ_CONTACTS_IMPORT" or "REQ_CONTACTS_EXPORT", and is overwritten
	 * from the intent in onCreate; any other value gives an empty dialog message and makes
	 * ContactsLoadTask send no request.
	 */
	String requestMode = "";
	String employeeId = "";
	/**
	 * Optional: when it is null, the contactsVer parameter is left out of every request rather
	 * than sent empty.
	 */
	String contactsVersion = null;
	
	String mobileDomain = "";
	/**
	 * Read with a default of 0 and sent as its decimal string, so 0 goes out as "0".
	 */
	int contactsCode = 0;
	/**
	 * Sent as the Cookie header on every sync and upload request this activity builds.
	 */
	String cookie = "";
	
	private BroadcastRegistry receiverRegistry = null;
	
    // ContactManager 객체
    ContactManager contactsManager = null;
    
    ContactsLoadTask loadTask;
    
    // 인텐트 브로드캐스트 수신자 정의
    ActionReceiver exportReceiver = new ActionReceiver("com.cyvotec.framework.CONTACTS_EXPORT", ServiceContext.getInstance().getPermission()) {
    	@Override
    	public void onEvent(BroadcastEvent event) {
			Log.i("NAContactsActivity", "mContactsExportReceiver onReceive");
			
    		String[] requestResult = ((ServiceContext.Events.ServiceResultData)event).getValues();
    		if (requestResult != null && requestResult.length >= 3) {
    			String code = requestResult[0];			// 응답코드
    			String errMessage = requestResult[1];	// 에러메시지
    			String jsonString = requestResult[2];	// 응답데이터 : JSON object
    			
    			// Moves processing off the receiver callback into ContactsExportTask, which sleeps
    			// and works on ContactManager away from the UI thread.
    			new ContactsExportTask().executeTask(new String[] {code, errMessage, jsonString});
    		}
    	}
    };
    
    /**
     * Handles the reply to the 1002 upload; it needs only the code and error text, because no JSON
     * is read on this path.
     */
    ActionReceiver exportInfoReceiver = new ActionReceiver("com.cyvotec.framework.CONTACTS_EXPORT_INFO_UPDATE", ServiceContext.getInstance().getPermission()) {
    	@Override
    	public void onEvent(BroadcastEvent event) {
			Log.i("NAContactsActivity", "mContactsExportInfoUpdateReceiver onReceive");
			
    		String[] requestResult = ((ServiceContext.Events.ServiceResultData)event).getValues();
    		if (requestResult != null && requestResult.length >= 2) {
    			String code = requestResult[0];			// 응답코드
    			String errMessage = requestResult[1];	// 에러메시지
    			
    			new ContactsExportInfoTask().executeTask(new String[] {code, errMessage});
    		}
    	}
    };
    
    ActionReceiver importReceiver = new ActionReceiver("com.cyvotec.framework.CONTACTS_IMPORT", ServiceContext.getInstance().getPermission()) {
    	@Override
    	public void onEvent(BroadcastEvent event) {
			Log.i("NAContactsActivity", "mContactsImportReceiver onReceive");
			
    		String[] requestResult = ((ServiceContext.Events.ServiceResultData)event).getValues();
    		if (requestResult != null && requestResult.length >= 3) {
    			String code = requestResult[0];			// 응답코드
    			String errMessage = requestResult[1];	// 에러메시지
    			String jsonString = requestResult[2];	// 응답데이터 : JSON object
    			
				// Dumps the manager's current groupware contacts to a debug file before
				// ContactsImportTask replaces them with the received JSON.
				contactsManager.exportDebugContacts(contactsManager.getGwContacts().toJson(), "debug_GwRecvContacts.txt");
    			new ContactsImportTask().executeTask(new String[] {code, errMessage, jsonString});
    		}
    	}
    };


	//----------------------------------------------------------------------------------------------
	// Activity 라이프사이클 : 앱이 시작될때 처음 실행되는 함수
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.na_contactsbackup_activity);
        
        // Asks Java networking to favour IPv4 over IPv6 addresses for the HTTP requests made
        // later.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");
        
        ServiceContext.getInstance().init(getApplicationContext());
        
        // Handler ids 1001, 1002 and 1003 must match the ids passed to startTask in the tasks
        // below and to cancelTask in onDestroy.
        HttpTaskManager.getInstance().addTask(new ExportResponseHandler(1001));
        HttpTaskManager.getInstance().addTask(new ExportInfoResponseHandler(1002));
        HttpTaskManager.getInstance().addTask(new ImportResponseHandler(1003));
        
		// receiver 등록
		receiverRegistry = new BroadcastRegistry(getApplicationContext());
		receiverRegistry.register(exportReceiver);
		receiverRegistry.register(exportInfoReceiver);
		receiverRegistry.register(importReceiver);
		
		// Started only after all three receivers are registered.
		receiverRegistry.start();
        
        // ContactManager클래스 객체 얻기
        contactsManager = ContactManager.getInstance(); 
        
        statusText = (TextView) findViewById(R.id.txt_status_msg);
        statusBody = (LinearLayout) findViewById(R.id.ll_status_body);
        statusBody.setVisibility(View.GONE);
        
        // intent로 전달된 메시지 얻기
        Intent it = getIntent();
        requestMode = it.getStringExtra("CONTACTS_REQUEST_MODE");
		mobileDomain = it.getStringExtra("mobileDomain");
		employeeId = it.getStringExtra("empId");
		contactsVersion = it.getStringExtra("contactsVer");
		contactsCode = it.getIntExtra("contactsCode", 0);
		cookie = it.getStringExtra("cookie");
		
		// Only created here; it is not executed in this method.
		loadTask = new ContactsLoadTask();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
    	// Mirrors onCreate: the same three task ids are cancelled and the receiver registry is
    	// released.
    	HttpTaskManager.getInstance().cancelTask(1001);
    	HttpTaskManager.getInstance().cancelTask(1002);
    	HttpTaskManager.getInstance().cancelTask(1003);
		receiverRegistry.release();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// onStart runs again each time the activity comes back to the foreground; this check stops
		// a second confirm dialog from stacking on one already showing.
		if (alertDialog == null || !alertDialog.isShowing()) {
			String msg = "";
			
			// Any mode other than the two checked leaves msg empty, so the dialog shows only its
			// title and buttons.
			if (requestMode.equals("REQ_CONTACTS_IMPORT"))
			{
				msg = "스마트폰의 주소록을 그룹웨어로 가져오기 하시겠습니까? ";
			}
			else if (requestMode.equals("REQ_CONTACTS_EXPORT"))
			{
				msg = "그룹웨어 주소록을 스마트폰으로 내보내기 하시겠습니까? ";
			}
			
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("주소록백업");
			b.setMessage(msg);
			// Yes, No and cancelling each go to a separate listener that is given this activity.
			b.setPositiveButton(getString(R.string.Yes), new BackupStartListener(this));
			b.setNegativeButton(getString(R.string.No), new CloseDialogListener(this));
			b.setOnCancelListener(new CancelDialogListener(this));
			
			alertDialog = b.create();
			alertDialog.show();
		}
	}
	
    /**
     * Told the progress of loading the phone's contacts (index 1001 with a percentage, 1000 when done).
     */
    interface BackupResultHandler {
    	void onProgress(int index, int value);
    }

    //----------------------------------------------------------------------------------------------
    // 동기화 수행 AsyncTask 클래스 정의
    class ContactsLoadTask extends AsyncTask implements BackupResultHandler {
    	@Override
    	public void onProgress(int index, int value) {
    		// Packs the pair into an Integer array so that onProgressUpdate, on the UI thread, can
    		// unpack the index and the value.
    		publishProgress(new Integer[] {index, value});
    	}

    	@Override
        protected void onPreExecute() {
    		statusText.setText("주소록 로딩중...");
    	}

        @Override
        protected Integer doInBackground(Object[] strUrls) {
			// 레퍼(refer) 주소록 읽어들이기
			contactsManager.loadReferContacts();

			// ContactManager 클래스의 onContactsChanged() 메소드 호출
			contactsManager.onContactsChanged(new BackupCallbackAdapter(this));

			contactsManager.clearMobileContacts();
			return 0;
        }
        
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        }
        
        @Override
        protected void onProgressUpdate(Object[] values) {
        	Integer[] progress = (Integer[]) values;
        	// Index 1000 means loading is done, and 1001 carries a percent in the second slot, so
        	// {1001, 40} shows 40%; any other index is ignored.
        	int index = progress[0];
        	
    		if (index == 1000) {
				statusText.setText("주소록 로딩 완료!!");
    		}
    		else if (index == 1001) {
    			int percent = progress[1];
    			statusText.setText("주소록 로딩중 : " + percent + "%");
    		}
    	}

        @Override
        protected void onPostExecute(Object result) {
        	// Always 0 from doInBackground and only logged; the mode, not this value, decides what
        	// happens next.
        	Integer returnCode = (Integer) result;
        	Log.d("NAContactsActivity", "onPostExecute :: " + returnCode);
        	
        	// Runs on the UI thread once loading ends. Import uploads the phone contacts as JSON,
        	// while export sends only the identity parameters and asks the server for its
        	// contacts.
        	if (requestMode.equals("REQ_CONTACTS_IMPORT"))
        	{
        		statusText.setText("주소록 가져오기중...");
        		
				contactsManager.exportDebugContacts(contactsManager.getMobileContacts().toJson(), "debug_MobileContacts.txt");
				
				// The phone contacts are serialised twice: once for the debug dump above and once
				// for this request body.
				String jsonString = contactsManager.getMobileContacts().toJson().toString();
				
				// 요청 파라미터
				HashMap<String, String> params = new HashMap<String, String>();
	    		params.put("mobileDomain", mobileDomain);
				params.put("jsonString", jsonString);
				params.put("empId", employeeId);
				params.put("contactsCode", String.valueOf(contactsCode));
				if (contactsVersion != null) {
					params.put("contactsVer", contactsVersion);
				}
			
				// 주소록 동기화 요청데이터 전송
				ContactsSyncRequest request = new ContactsSyncRequest(1);
				ArrayList<HttpParam> headers = new ArrayList<HttpParam>();
				headers.add(new HttpParam("Cookie", cookie));
				headers.add(new HttpParam("Content-Type", "text/plain;charset=UTF-8"));
				request.setHeaders(headers);
				request.setParams(params);
				
				// 작업 태스크로 등록한다.
				HttpTaskManager.getInstance().startTask(1003, request, 0);
        	}
        	else if (requestMode.equals("REQ_CONTACTS_EXPORT"))
        	{
        		statusText.setText("주소록 내보내기중...");
        		
        		// 요청 파라미터
				HashMap<String, String> params = new HashMap<String, String>();
	    		params.put("mobileDomain", mobileDomain);
				params.put("empId", employeeId);
				params.put("contactsCode", String.valueOf(contactsCode));
				if (contactsVersion != null) {
					params.put("contactsVer", contactsVersion);
				}
			
				// 주소록 동기화 요청데이터 전송
				ContactsSyncRequest request = new ContactsSyncRequest(0);
				ArrayList<HttpParam> headers = new ArrayList<HttpParam>();
				headers.add(new HttpParam("Cookie", cookie));
				headers.add(new HttpParam("Content-Type", "text/plain;charset=UTF-8"));
				request.setHeaders(headers);
				request.setParams(params);
				
				// 작업 태스크로 등록한다.
				HttpTaskManager.getInstance().startTask(1001, request, 0);
        	}
        };
    }
    
	//-----------------------------------------------------------------------------
    // 요처코드 1001에 대한 정상 응답 처리 작업
    private class ContactsExportTask extends ThreadedAsyncTask {
    	/**
    	 * Status text chosen in doInBackground and shown on the UI thread by the 1000 progress
    	 * update.
    	 */
    	String message = "";
    	
		@Override
	    protected void onPreExecute() {}

		@Override
	    protected Integer doInBackground(Object[] params) {
			// Starts at -1, so an interruption during the first sleep returns -1 and the activity
			// is not finished.
			int retCode = -1;
			
			String[] requestResult = (String[])params;
			String code = requestResult[0];			// 응답코드
			String errMessage = requestResult[1];	// 에러메시지
			String jsonString = requestResult[2];	// 응답데이터 : JSON object
    		
        	// Waits one second before processing and two seconds after publishing the status, so
        	// the message stays on screen before onPostExecute can close the activity.
        	try {
        		// 1초 대기하도록 한다.
        		Thread.sleep(1000);
        		
        		// Code "0" means the export request succeeded: groupware contacts are loaded from
        		// the JSON, then updateContacts builds the sync state that is checked next.
        		if (code.equals("0")) {
        	        contactsManager.loadGwContacts(jsonString);
        	        contactsManager.updateContacts();
        	        
        			ContactStore state = contactsManager.getSyncState();
        			// An empty sync state means there is nothing to report back. For example, 0
        			// groups and 0 contacts gives retCode 0, and the activity finishes with
        			// RESULT_OK.
        			boolean emptyContacts = (state.groups.groups.size() == 0 && state.contacts.contacts.size() == 0);
        
        	        if (emptyContacts) {
        				// 무변경
        	        	retCode = 0;
        	        	message = "주소록 내보내기 성공!!";
        	        }
        	        else {
        				// 변경
        				retCode = 1;
    					// retCode 1 keeps the activity open. The 1001 progress update starts the
    					// 1002 upload, and ContactsExportInfoTask handles its reply.
    					publishProgress(new Integer[] {1001, 0});
        			}
        		}
        		else {
        			retCode = -1;
        			// A null or blank error text falls back to a fixed one, so code "5" with ""
        			// shows the failure line followed by [Server Error !!].
        			message = "주소록 내보내기 실패!!\n[" + ((errMessage == null || errMessage.length() == 0) ? "Server Error !!" : errMessage) + "]";
        		}
    			
    			// 상태 메시지 표시 작업
    			publishProgress(new Integer[] {1000, 0});
    			
    			// 2초 대기하도록 한다.
        		Thread.sleep(2000);
        	}
        	catch(InterruptedException e) {
        		e.printStackTrace();
        	}
        	
        	return retCode;
	    }

	    @Override
	    protected void onCancelled() {
	    	super.onCancelled();
	    }

	    @Override
	    protected void onProgressUpdate(Object[] values) {
	        // Runs on the UI thread. Index 1000 shows message, and 1001 builds and starts the
	        // upload request.
	        int index = ((Integer[])values)[0];
	        
	        switch(index) {
	        	case 1000 :
	        		// 상태 메시지 갱신 처리
	        		statusText.setText(message);
	        		break;
	        	case 1001 :
	    			// Sends the same sync state that doInBackground found non-empty.
	    			String jsonString = contactsManager.getSyncState().toJson().toString();
	    			
	    			// 요청 파라미터
	    			HashMap<String, String> params = new HashMap<String, String>();
	    			params.put("mobileDomain", mobileDomain);
	    			params.put("jsonString", jsonString);
	    			params.put("empId", employeeId);
	    			params.put("contactsCode", String.valueOf(contactsCode));
	    			if (contactsVersion != null) {
	    				params.put("contactsVer", contactsVersion);
	    			}
	    			
		            // 스마트폰 주소록 동기화 정보 서버 전송
	    			ContactsUploadRequest request = new ContactsUploadRequest();
	        		ArrayList<HttpParam> headers = new ArrayList<HttpParam>();
	        		headers.add(new HttpParam("Cookie", cookie));
	        		headers.add(new HttpParam("Content-Type", "text/plain;charset=UTF-8"));
	        		request.setHeaders(headers);
	        		request.setParams(params);

	        		// 작업 태스크로 등록한다.
	        		HttpTaskManager.getInstance().startTask(1002, request, 0);
				
	        		break;
	        }
	    }

	    @Override
	    protected void onPostExecute(Object result) {
	    	// Only 0 finishes here; 1 leaves the closing to the 1002 reply.
	    	Integer returnCode = (Integer)result;
			Log.d("NAContactsActivity", "onPostExecute :: " + returnCode);
			
	        switch (returnCode) {
	        	case 0 : 
	    			setResult(RESULT_OK); finish();
	    			break;
	        }
	    }
    }

    //-----------------------------------------------------------------------------
    // 요처코드 1002에 대한 정상 응답 처리 작업
    private class ContactsExportInfoTask extends ThreadedAsyncTask {
    	String message = "";
    	
		@Override
	    protected void onPreExecute() {}

		@Override
	    protected Integer doInBackground(Object[] params) {
			String[] requestResult = (String[])params;
			String code = requestResult[0];			// 응답코드
			String errMessage = requestResult[1];	// 에러메시지
    		
        	// An interruption during the first sleep returns this initial 0, which ends the
        	// activity as RESULT_CANCELED.
        	int retCode = 0;
        	
        	try {
        		// 1초 대기하도록 한다.
        		Thread.sleep(1000);
        		
        		if (code.equals("0")) {
        			// On success the reference contacts are saved. retCode -1 equals
        			// Activity.RESULT_OK once it is passed to setResult.
        			contactsManager.persistReferContacts();
        			retCode = -1;
        			message = "주소록 내보내기 성공!!";
        		}
        		else {
        			// 0 equals Activity.RESULT_CANCELED.
        			retCode = 0;
        			message = "주소록 내보내기 실패!!\n[" + ((errMessage == null || errMessage.length() == 0) ? "Server Error !!" : errMessage) + "]";
        		}
    			
    			// 상태 메시지 표시 작업
    			publishProgress(new Integer[] {1000, 0});
    			
    			// 2초 대기하도록 한다.
        		Thread.sleep(2000);
        	}
        	catch(InterruptedException e) {
        		e.printStackTrace();
        	}
        	
        	return retCode;
	    }

	    @Override
	    protected void onCancelled() {
	    	super.onCancelled();
	    }

	    @Override
	    protected void onProgressUpdate(Object[] values) {
	        int index = ((Integer[])values)[0];
	        
	        switch(index) {
	        	case 1000 :
	        		// 상태 메시지 갱신 처리
	        		statusText.setText(message);
	        		break;
	        }
	    }

	    @Override
	    protected void onPostExecute(Object result) {
	    	Integer returnCode = (Integer)result;
			Log.d("NAContactsActivity", "onPostExecute :: " + returnCode);
			
	        switch (returnCode) {
	        	case 0 :
	        	case -1 : 
	    			// The return code goes straight to setResult, so -1 reports RESULT_OK and 0
	    			// reports RESULT_CANCELED; both end the activity.
	    			setResult(returnCode); finish();
	    			break;
	        }
	    }
    }

    //-----------------------------------------------------------------------------
    // 요처코드 1003에 대한 정상 응답 처리 작업
    private class ContactsImportTask extends ThreadedAsyncTask {
		String message = "";
    	
		@Override
	    protected void onPreExecute() {}

		@Override
	    protected Integer doInBackground(Object[] params) {
			String[] requestResult = (String[])params;
			String code = requestResult[0];			// 응답코드
			String errMessage = requestResult[1];	// 에러메시지
			String jsonString = requestResult[2];	// 응답데이터 : JSON object
    		
        	int retCode = 0;
        	
        	// Waits two seconds here and two more after the status update, about four seconds in
        	// all before the activity closes.
        	try {
        		// 2초 대기하도록 한다.
        		Thread.sleep(2000);
        		
        		// Import treats both "1" and "0" as success, while the export path accepts only
        		// "0".
        		if (code.equals("1") || code.equals("0")) {
			        contactsManager.loadGwContacts(jsonString);
			        
			        // 로컬 주소록과 그룹웨어 주소록과의 데이터 병합
			        contactsManager.mergeReferContacts();
			        
        			// -1 becomes RESULT_OK when onPostExecute passes it to setResult.
        			retCode = -1;
        			message = "주소록 가져오기 성공!!";
        		}
        		else {
        			retCode = 0;
        			message = "주소록 가져오기 실패!!\n[" + ((errMessage == null || errMessage.length() == 0) ? "Server Error !!" : errMessage) + "]";
        		}
    			
    			// 상태 메시지 표시 작업
    			publishProgress(new Integer[] {1000, 0});
    			
    			// 2초 대기하도록 한다.
        		Thread.sleep(2000);
        	}
        	catch(InterruptedException e) {
        		e.printStackTrace();
        	}
        	
        	return retCode;
	    }

	    @Override
	    protected void onCancelled() {
	    	super.onCancelled();
	    }

	    @Override
	    protected void onProgressUpdate(Object[] values) {
	        int index = ((Integer[])values)[0];
	        
	        switch(index) {
	        	case 1000 :
	        		// 상태 메시지 갱신 처리
	        		statusText.setText(message);
	        		break;
	        }
	    }

	    @Override
	    protected void onPostExecute(Object result) {
	    	Integer returnCode = (Integer)result;
			Log.d("NAContactsActivity", "onPostExecute :: " + returnCode);
			
	        switch (returnCode) {
	        	case 0 :
	        	case -1 : 
	    			// Same mapping as ContactsExportInfoTask: -1 reports RESULT_OK and 0 reports
	    			// RESULT_CANCELED, and either finishes the activity.
	    			setResult(returnCode); finish();
	    			break;
	        }
	    }
    }
}
