/*
 * Sync adapter that runs either the calendar sync or the contacts sync for an account, depending
 * on the syncType fixed at construction. Each kind first reads the account's own Wi-Fi-only
 * setting and skips the run when that setting is on and Wi-Fi is not connected. The calendar
 * branch also reads how many days back to sync and hands the work to CalendarSync, while the
 * contacts branch hands it to ContactSyncer.
 */
package app.calendar.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

public class SyncAdapter extends AbstractThreadedSyncAdapter {    
    // 0 syncs the calendar, any other value syncs the contacts
    public final int syncType;
    
    /**
     * Looked up once in the constructor and used to read user data and passwords on every sync.
     */
    private AccountManager accountManager;
    private Context context;    
    private Account account;
    
    /**
     * Whatever syncType is passed, the constructor stores the context and looks up the
     * AccountManager.
     */
    public SyncAdapter(Context context, boolean autoInitialize, int syncType) {
        super(context, autoInitialize);
        this.syncType = syncType;
        switch (syncType) {
	        default:
	        	context.getContentResolver();
	        	
	            this.context = context;
	            accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
	            break;
	        case 1:
	        	context.getContentResolver();
	        	
	            this.context = context;
	            accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
	            break;
        }
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {        
        switch (syncType) {
	        case 0:
	            boolean isWifiOnly = false;
	            // Wi-Fi-only is on only when cal_wifi is exactly "1"; a missing value leaves it
	            // off.
	            if (accountManager.getUserData(account, "cal_wifi") != null) {
	                if (accountManager.getUserData(account, "cal_wifi").equals("1")) {
	                    isWifiOnly = true;
	                }
	            }
	
	            // The number of days back defaults to 90. A non-empty beforeSyncDay value
	            // overrides it, and a non-numeric one throws from parseInt outside both try
	            // blocks.
	            int beforeSyncDay = 90;
	            if (accountManager.getUserData(account, "beforeSyncDay") != null && !accountManager.getUserData(account, "beforeSyncDay").equals("")) {
	                beforeSyncDay = Integer.parseInt(accountManager.getUserData(account, "beforeSyncDay"));                
	            }
	            
	            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	            
	            // When Wi-Fi-only is on and Wi-Fi is down, the sync is skipped without touching
	            // syncResult.
	            if (isWifiOnly == true && info.isConnected() == false) {
	            	
	            } else {
		            Log.i("SyncAdapter", "Beginning network synchronization");
		            // Exceptions are logged and counted in syncResult so the framework can
		            // retry the sync.
		            try{
		                this.account = account;		                
			            String email = account.name;
			            String password = accountManager.getPassword(account);
			            
			            Log.i("SyncAdapter", "sync() start");
			            CalendarSync syncer = new CalendarSync(context, accountManager, this.account);
			            // This inner catch counts failures from runSync; the outer catch counts
			            // those from building the CalendarSync.
			            try {
			            	 syncer.runSync(beforeSyncDay, syncResult);
			                }
			                catch(Exception e) {e.printStackTrace(); syncResult.stats.numIoExceptions++;}
			            Log.i("SyncAdapter", "sync() destroyed");
		            	
		            } catch (Exception e) {
		            	e.printStackTrace();
		            	syncResult.stats.numIoExceptions++;
		            }
		            Log.i("SyncAdapter", "Finishing network synchronization");
	            }
	
	            break;
	        default:
	        	// isWifiOnly, connectivityManager and info were declared under case 0, and all
	        	// cases of a switch share one scope, so this branch assigns them instead of
	        	// declaring them again.
	        	isWifiOnly = false;
                // Contacts use their own flag, adr_wifi, with the same rule that only "1" turns it
                // on.
                if (accountManager.getUserData(account, "adr_wifi") != null) {
                    if (accountManager.getUserData(account, "adr_wifi").equals("1")) {
                        isWifiOnly = true;
                    }
                }
                
	            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	            info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	            
	            if (isWifiOnly == true && info.isConnected() == false) {
	            	
	            } else {
			        Log.i("SyncAdapter", "Beginning network synchronization");
			        
		            try{
			            this.account = account;		                
			            String email = account.name;
			            String password = accountManager.getPassword(account);
			            
			            Log.i("SyncAdapter", "contactSync() start");
			            // ContactSyncer catches its own sync failures, so this catch sees only
			            // exceptions thrown outside them, such as from its constructor.
			            new ContactSyncer(context, accountManager, this.account).performSync(syncResult);
			            Log.i("SyncAdapter", "contactSync() destroyed");
			            
		            } catch (Exception e) {
		            	e.printStackTrace();
		            	syncResult.stats.numIoExceptions++;
		            }
		            Log.i("SyncAdapter", "Finishing network synchronization");
	            }
	        	break;
        }
        
       
    }
}
